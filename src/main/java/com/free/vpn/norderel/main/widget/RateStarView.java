package com.free.vpn.norderel.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.free.fast.swift.vpn.status.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Five stars in a row; a tap on a star rates up to it and reports its index (0-based).
 */
public class RateStarView extends LinearLayout {

    private static final int STARS = 5;
    private int rateIndex = -1;
    private Function1<? super Integer, Unit> rateChange;

    public RateStarView(Context context) {
        this(context, null);
    }

    public RateStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // 4 dp on each side, rounded to whole pixels, for example 12 px at density 3.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < STARS; i++) {
            ImageView star = new ImageView(context);
            star.setPadding(padding, padding, padding, padding);
            star.setImageResource(R.drawable.ic_star_off);
            // Per-star copy of the loop counter for the click lambda to capture.
            int index = i;
            star.setOnClickListener(v -> rate(index));
            addView(star);
        }
    }

    public void setRateChange(Function1<? super Integer, Unit> rateChange) {
        this.rateChange = rateChange;
    }

    /** -1 while nothing is rated, else the tapped star's index. */
    public int getRateIndex() {
        return rateIndex;
    }

    public boolean isMaxRate() {
        // Only the last star, index 4, counts as the top rating.
        return rateIndex == STARS - 1;
    }

    public boolean isFiveStar() {
        return isMaxRate();
    }

    private void rate(int index) {
        rateIndex = index;
        // Lights every star up to and including the tapped one, so index 2 lights three stars.
        for (int i = 0; i < STARS; i++) {
            ((ImageView) getChildAt(i)).setImageResource(i <= index ? R.drawable.ic_star_on : R.drawable.ic_star_off);
        }
        // A repeated tap on the same star is reported again.
        if (rateChange != null) {
            rateChange.invoke(index);
        }
    }
}
