/*
 * FrameLayout that reads cornerRadius and maxHeight from its XML attributes and caps its measured
 * height when maxHeight is positive. The one- and two-argument constructors delegate to the
 * three-argument one, which does the attribute read. cornerRadius is only stored here and returned
 * by getCornerRadius.
 */
package com.norderel.feature.ad.mediator.publish;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norderel.feature.ad.mediator.R$styleable;

public class MediaView extends FrameLayout {
  public int cornerRadius = 0;
  
  /**
   * -1 means no cap. onMeasure skips the cap for any value of zero or below, including a layout
   * that sets maxHeight to 0.
   */
  public int maxHeight = -1;
  
  public MediaView(Context context) {
    this(context, null);
  }
  
  public MediaView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The current field values serve as defaults, so an attribute missing from XML leaves 0 and -1
    // in place.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R$styleable.MediaView, defStyleAttr, 0);
    this.cornerRadius = typedArray.getDimensionPixelSize(R$styleable.MediaView_cornerRadius, this.cornerRadius);
    this.maxHeight = typedArray.getDimensionPixelOffset(R$styleable.MediaView_maxHeight, this.maxHeight);
  }
  
  public int getCornerRadius() {
    return this.cornerRadius;
  }
  
  // Caps the measured height at maxHeight when one is set.
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (this.maxHeight > 0) {
      int mode = View.MeasureSpec.getMode(heightMeasureSpec);
      int size = View.MeasureSpec.getSize(heightMeasureSpec);
      int limit = this.maxHeight;
      int height = size;
      // Example: an AT_MOST spec of 900 with maxHeight 600 becomes AT_MOST 600, while a size of
      // 400 stays 400. The mode is kept, so an UNSPECIFIED spec stays unbounded.
      if (size > limit)
        height = limit; 
      heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, mode);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } 
  }
}
