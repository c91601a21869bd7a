/*
 * Holds the two attribute ids that also fill this package's R$styleable.MediaView array.
 */
package com.norderel.feature.ad.remote.config;

public final class R$attr {
  public static final int cornerRadius = 2130903234;
  
  public static final int maxHeight = 2130903497;
}
