/*
 * Base fragment with helpers that build GradientDrawable backgrounds in code and read the system
 * status bar height.
 */
package com.norderel.feature.feedback.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

public abstract class FeedbackBaseFragment extends Fragment {

    /*
     * Rectangle with rounded corners and no stroke
     */
    public final GradientDrawable getRectangleShapeDrawable(@ColorInt int backgroundColor, int radius) {
        return getShapeDrawable(GradientDrawable.RECTANGLE, backgroundColor, radius,
                Color.TRANSPARENT, 0, 0);
    }

    /**
     * A value of zero for cornerRadius, width or strokeWidth skips that setting and leaves the
     * drawable's default. A non-zero width sets a square intrinsic size of width by width. The
     * rectangle helper passes a zero stroke width to get no border.
     */
    public final GradientDrawable getShapeDrawable(int shape, @ColorInt int solidColor, int cornerRadius,
                                                            @ColorInt int strokeColor, int strokeWidth, int width) {
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setColor(solidColor);
        shapeDrawable.setShape(shape);
        if (cornerRadius != 0) {
            shapeDrawable.setCornerRadius(cornerRadius);
        }
        if (width != 0) {
            shapeDrawable.setSize(width, width);
        }
        if (strokeWidth != 0) {
            shapeDrawable.setStroke(strokeWidth, strokeColor);
        }
        return shapeDrawable;
    }

    public final int getStatusBarHeight(Context context) {

        // Looks up the platform's status_bar_height dimension by name. An id of 0 means no such
        // resource exists, and the method then returns 0.
        int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            return context.getResources().getDimensionPixelSize(statusBarHeightId);
        } else {
            return 0;
        }
    }
}
