/*
 * A single int identifier constant for the app name string.
 */
package com.norderel.feature.ad.remote.config;

public final class R$string {
  public static final int app_name = 2131558431;
}
