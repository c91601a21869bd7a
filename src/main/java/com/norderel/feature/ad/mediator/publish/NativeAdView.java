/*
 * FrameLayout that passes on/off ad action signals to at most one listener. notifyAdActionOn sends
 * true, notifyAdActionOff sends false, and both do nothing while no listener is set.
 */
package com.norderel.feature.ad.mediator.publish;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
  public NativeAdView.OnAdActionListener adActionListener;
  
  public NativeAdView(Context context) {
    super(context);
  }
  
  public NativeAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
  
  public void notifyAdActionOff() {
    // The field is read once into a local so that the null check and the call use the same
    // listener.
    NativeAdView.OnAdActionListener listener = this.adActionListener;
    if (listener != null)
      listener.onAdAction(false); 
  }
  
  public void notifyAdActionOn() {
    NativeAdView.OnAdActionListener listener = this.adActionListener;
    if (listener != null)
      listener.onAdAction(true); 
  }
  
  /**
   * Replaces any earlier listener, and passing null stops notifications.
   */
  public void setOnAdActionListener(NativeAdView.OnAdActionListener listener) {
    this.adActionListener = listener;
  }
  
  public static interface OnAdActionListener {
    void onAdAction(boolean isOn);
  }
}
