package com.free.vpn.shoora.main.conn_anim;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A ring whose colour tells the state (grey unconnected, amber connecting, green connected); while
 * connecting, an arc sweeps round it.
 */
public final class ConnectStateView extends ConnectAnimInterface {
    /**
     * Indexed by connection state, from 0 to 2.
     */
    private static final int[] COLORS = {Color.parseColor("#9CA3AF"), Color.parseColor("#F59E0B"), Color.parseColor("#22C55E")};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state;
    private float sweepStart;
    private ValueAnimator animator;

    public ConnectStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FrameLayout skips onDraw by default. Without this call the ring is never drawn.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
    }

    // Default-argument constructor: bit 2 drops the attribute set, bit 4 the style attribute.
    public ConnectStateView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    @Override
    public void setConnectState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    public void startConnectingAnim() {
        startAnim();
    }

    @Override
    public void stopConnectingAnim() {
        stopAnim();
    }

    @Override
    public void showConnectedAnim() {
        // Only recolours the ring; a running sweep keeps going.
        setConnectState(2);
    }

    @Override
    public void resetAnim() {
        stopAnim();
        sweepStart = 0f;
        invalidate();
    }

    @Override
    public boolean needsDelay() {
        return false;
    }

    @Override
    public void startAnim() {
        // If an animator is already running, the current sweep is kept and no second animator is
        // started.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 360f);
        // One full turn every 1.2 s, repeated until stopAnim.
        animator.setDuration(1200L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            sweepStart = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            // Clearing the field lets onDraw skip the arc and lets startAnim run again.
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the endless animator, so it stops invalidating a view that is off screen.
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a twelfth of the shorter side and the radius is pulled in by it. For a 240
        // px view: stroke 20, radius 100, so the outer edge sits at 110 with 10 px to spare.
        float stroke = size / 12f;
        float radius = size / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(stroke);
        // Clamped so that a state outside 0 to 2 takes the nearest colour instead of indexing past
        // the array.
        paint.setColor(COLORS[Math.max(0, Math.min(2, state))]);
        canvas.drawCircle(cx, cy, radius, paint);
        if (animator != null) {
            paint.setColor(Color.WHITE);
            // A 60-degree white arc starting at sweepStart, drawn only while the animator exists.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, sweepStart, 60f, false, paint);
        }
    }
}
