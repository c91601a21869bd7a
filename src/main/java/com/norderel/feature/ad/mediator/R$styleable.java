/*
 * MediaView passes this array to obtainStyledAttributes, and each index constant gives one entry's
 * position.
 */
package com.norderel.feature.ad.mediator;

public final class R$styleable {
  public static final int MediaView_cornerRadius = 0;
  
  public static final int MediaView_maxHeight = 1;
  
  public static final int[] MediaView = {
      2130903234, 2130903497
    };
}
