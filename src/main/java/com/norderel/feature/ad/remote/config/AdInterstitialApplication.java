/*
 * Application subclass that, at process start, writes the current time under CONFIG_FIRST_TIME in
 * CacheStore unless a nonzero value is already stored.
 */
package com.norderel.feature.ad.remote.config;

import android.app.Application;

import ad.control.util.CacheStore;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class AdInterstitialApplication extends Application {
  static {
    new Companion(null);
  }
  
  // Records the time of the first launch once.
  @Override
  public void onCreate() {
    super.onCreate();
    // 0 serves as the missing-value default, so a stored 0 counts as unset and is overwritten with
    // the current time.
    if (CacheStore.Companion.getLong("CONFIG_FIRST_TIME", 0L) == 0L) {
      long now = System.currentTimeMillis();
      CacheStore.Companion.putLong("CONFIG_FIRST_TIME", now);
    } 
  }
  
  public static final class Companion {
    public Companion() {}
    
    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
