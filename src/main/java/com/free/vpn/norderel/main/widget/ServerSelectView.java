/*
 * Inflates a server row and animates it between two layouts by a progress value from 0 to 1. Each
 * SlideViews pairs a visible child with two invisible holder views placed where that child sits at
 * each end. setProgress shifts every child by its holder offset times progress and swaps the label
 * colour and right-icon background at thresholds. dispatchDraw paints a rounded background that
 * closes in on the right icon as progress grows. setServer must run after inflation, since it
 * copies the text into the holders and posts a remeasure once layout has placed them.
 */
package com.free.vpn.norderel.main.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.free.vpn.norderel.R;

import base.common.app.ui.util.ServerCache;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ServerSelectView extends FrameLayout {
    /**
     * Maps view ids to views for getChildView; created on first lookup.
     */
    public HashMap viewCache;
    /**
     * Starting corner radius in pixels, used at progress 0.
     */
    public int cornerRadius;
    public final Paint paint;
    public final List<SlideViews> slides;
    /**
     * Last clamped progress, read by dispatchDraw and by the runnable posted in setServer.
     */
    public float progress;

    /**
     * The same text goes into both holders so their widths, and so the measured offsets, match the
     * visible label.
     */
    public final void setServer(String text, @DrawableRes int flagRes, boolean premium) {
        ((TextView) getChildView(R.id.textServer)).setText(text);
        ((TextView) getChildView(R.id.textServerHolder)).setText(text);
        ((TextView) getChildView(R.id.textServerHolder1)).setText(text);
        ((ImageView) getChildView(R.id.imageFlag)).setImageResource(flagRes);
        setPremium(premium);
        // Holder positions are only known after layout, so measure the offsets then.
        getChildView(R.id.imagePremiumHolder).post(new Runnable() {
            @Override
            public final void run() {
                // New text can move the holders, so each offset is measured again and the current
                // progress reapplied with it.
                for (SlideViews next : ServerSelectView.this.slides) {
                    next.measureOffset();
                    next.applyProgress(ServerSelectView.this.progress);
                }
                ServerSelectView.this.invalidate();
            }
        });
    }

    /**
     * When shown, the holders are INVISIBLE rather than GONE, so they keep their layout space and
     * the measured offsets include the premium icon; when hidden, GONE removes all three from
     * layout.
     */
    public final void setPremium(boolean show) {
        if (show) {
            getChildView(R.id.imagePremium).setVisibility(View.VISIBLE);
            getChildView(R.id.imagePremiumHolder).setVisibility(View.INVISIBLE);
            getChildView(R.id.imagePremiumHolder1).setVisibility(View.INVISIBLE);
        } else {
            getChildView(R.id.imagePremium).setVisibility(View.GONE);
            getChildView(R.id.imagePremiumHolder).setVisibility(View.GONE);
            getChildView(R.id.imagePremiumHolder1).setVisibility(View.GONE);
        }
    }

    public final void setProgress(float progress) {
        // Clamps to 0..1: 1.4 becomes 1.0 and -0.2 becomes 0.
        float constrain = Math.max(0.0f, Math.min(1.0f, progress));
        for (SlideViews slide : this.slides) {
            slide.applyProgress(constrain);
        }
        this.progress = constrain;
        // Between 0.3 and 0.7 neither branch runs, so colour and background keep whatever the last
        // threshold set; at 0.5 after 0.8 the end colour stays.
        if (constrain < 0.3f) {
            ((TextView) getChildView(R.id.textServer)).setTextColor(getResources().getColor(com.free.fast.swift.vpn.status.R.color.color_server_select_text));
            getChildView(R.id.imageRight).setBackground(null);
        } else if (constrain > 0.7f) {
            ((TextView) getChildView(R.id.textServer)).setTextColor(getResources().getColor(com.free.fast.swift.vpn.status.R.color.color_server_select_text_end));
            getChildView(R.id.imageRight).setBackgroundResource(com.free.fast.swift.vpn.status.R.drawable.ic_server_select_right);
        }
        invalidate();
    }

    // Draws the rounded background between the left edge and the right icon, shrinking it as progress grows.
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Above 0.99 no background is drawn and only the children are painted.
        if (((double) this.progress) > 0.99d) {
            super.dispatchDraw(canvas);
            return;
        }
        // The radius grows linearly until progress 0.5, where cornerRadius + (h - 2r) * 0.5 equals
        // h / 2, then stays at half the height; with h = 48 and r = 4, progress 0.25 gives 4 + 40
        // * 0.25 = 14.
        float radius = this.progress < 0.5f ? ((float) this.cornerRadius) + (((float) (getHeight() - (this.cornerRadius * 2))) * this.progress) : ((float) getHeight()) / 2.0f;
        int width = getChildView(R.id.imageRight).getWidth();
        // x is the horizontal centre of the right icon; width / 2 uses integer division before the
        // float cast.
        float x = ((float) (width / 2)) + getChildView(R.id.imageRight).getX();
        // Left runs from 0 to x and right from the view's width to x, so both edges meet at the
        // icon centre; with width 300, x = 270 and progress 0.5, left is 135 and right is 270 + 30
        // * 0.5 = 285.
        float left = this.progress * x;
        float right = x + ((((float) getWidth()) - x) * (1.0f - this.progress));
        // Once the gap is narrower than the icon, a box is drawn around the icon instead, inset
        // vertically by a third of the shortfall; an icon 24 wide with a gap of 12 gives an inset
        // of 4.
        if (right - left < ((float) width)) {
            float inset = (((float) width) - (right - left)) / 3.0f;
            float x2 = getChildView(R.id.imageRight).getX() + 1.0f;
            canvas.drawRoundRect(x2, inset, getChildView(R.id.imageRight).getX() + ((float) width) - 1.0f, ((float) getHeight()) - inset, radius, radius, this.paint);
        } else {
            canvas.drawRoundRect(left, 0.0f, right, (float) getHeight(), radius, radius, this.paint);
        }
        // Children are drawn after the background so they appear on top of it.
        super.dispatchDraw(canvas);
    }

    public View getChildView(int resId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(resId);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(resId);
        this.viewCache.put(resId, findViewById);
        return findViewById;
    }

    // Moves the origin view horizontally by the distance between the two holders, scaled by progress.
    public static final class SlideViews {
        /**
         * The holder whose position counts as zero offset.
         */
        public final View baseHolder;
        public final View holder;
        /**
         * Horizontal distance in pixels from baseHolder to holder.
         */
        public int offset;
        public final View origin;

        /**
         * Window coordinates put both holders in one coordinate space even if they have different
         * parents.
         */
        public final void measureOffset() {
            int[] iArr = new int[2];
            int[] iArr2 = new int[2];
            this.baseHolder.getLocationInWindow(iArr);
            this.holder.getLocationInWindow(iArr2);
            this.offset = iArr2[0] - iArr[0];
        }

        public final void applyProgress(float progress) {
            // An offset of 0 counts as not yet measured, so it is measured again on each call
            // until it is non-zero, for example before layout.
            if (this.offset == 0) {
                measureOffset();
            }
            this.origin.setTranslationX(((float) this.offset) * progress);
        }

        public SlideViews(View origin, View holder, View baseHolder) {
            this.origin = origin;
            this.holder = holder;
            this.baseHolder = baseHolder;
        }
    }

    public ServerSelectView(Context context) {
        // Mask 6 makes both the attribute set and the style attribute take their defaults.
        this(context, null, 0, 6, null);
    }

    public ServerSelectView(Context context, AttributeSet attributeSet) {
        // Mask 4 makes only the style attribute take its default.
        this(context, attributeSet, 0, 4, null);
    }

    public ServerSelectView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.cornerRadius = ServerCache.INSTANCE.dpToPx(context, 4);
        this.slides = new ArrayList();
        this.paint = new Paint();
        // Inflation must come before the getChildView lookups below; turning off child clipping
        // lets translated children draw outside their parents' bounds.
        FrameLayout.inflate(context, com.free.fast.swift.vpn.status.R.layout.layout_server_select_view, this);
        setClipChildren(false);
        this.paint.setAntiAlias(true);
        List asList = Arrays.asList(new String[]{"lion", "paperplane", "orion", "arrow", "star"});
        // The list never contains "norderel", so only the else branch runs and cornerRadius stays at
        // 4dp.
        if (asList.contains("norderel")) {
            this.cornerRadius = ServerCache.INSTANCE.dpToPx(context, 20);
            this.paint.setColor(getResources().getColor(com.free.fast.swift.vpn.status.R.color.color_server_select_bg));
        } else {
            this.paint.setColor(getResources().getColor(com.free.fast.swift.vpn.status.R.color.color_server_select_bg));
        }
        // Holder1 is passed as baseHolder, so at progress 1 each child moves by the holder's x
        // minus holder1's x.
        this.slides.add(new SlideViews(getChildView(R.id.textServer), getChildView(R.id.textServerHolder), getChildView(R.id.textServerHolder1)));
        this.slides.add(new SlideViews(getChildView(R.id.imageFlag), getChildView(R.id.imageFlagHolder), getChildView(R.id.imageFlagHolder1)));
        this.slides.add(new SlideViews(getChildView(R.id.imagePremium), getChildView(R.id.imagePremiumHolder), getChildView(R.id.imagePremiumHolder1)));
        this.slides.add(new SlideViews(getChildView(R.id.imageRight), getChildView(R.id.imageRightHolder), getChildView(R.id.imageRightHolder1)));
    }

    // Default-argument constructor: bit 2 drops the attribute set, bit 4 the style attribute.
    public ServerSelectView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }
}
