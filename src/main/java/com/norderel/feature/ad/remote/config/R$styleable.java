/*
 * Attribute array and position indices for MediaView attributes, matching the mediator package's
 * R$styleable.
 */
package com.norderel.feature.ad.remote.config;

public final class R$styleable {
  public static final int MediaView_cornerRadius = 0;
  
  public static final int MediaView_maxHeight = 1;
  
  public static final int[] MediaView = new int[] { 2130903234, 2130903497 };
}
