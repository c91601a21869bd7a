package com.free.vpn.norderel.main.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (while a test runs).
 */
public class ExtendViewPager extends ViewPager {

    /**
     * Swiping stays allowed until setCanScroll(false).
     */
    private boolean canScroll = true;

    public ExtendViewPager(Context context) {
        super(context);
    }

    public ExtendViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While swiping is off the pager does not intercept, so touches still reach the pages'
        // children.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While off, no touch is consumed, so a drag that reaches the pager does not move pages.
        return canScroll && super.onTouchEvent(ev);
    }
}
