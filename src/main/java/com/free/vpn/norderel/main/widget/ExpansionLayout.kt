package com.free.vpn.norderel.main.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A container that stays collapsed (no height) until expand is called, then opens to its
 * content's height, sliding open when animate is true.
 */
class ExpansionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Share of the content's measured height that is shown: 0 is collapsed, 1 is fully open.
     */
    private var fraction = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children measure at full size and only the reported height is scaled. For example, 200
        // px of content at fraction 0.5 reports 100 px.
        setMeasuredDimension(measuredWidth, (measuredHeight * fraction).toInt())
    }

    fun expand(animate: Boolean) {
        if (!animate) {
            fraction = 1f
            requestLayout()
            return
        }
        // The animation starts from the current fraction, so a half-open layout finishes opening
        // instead of restarting from zero.
        ValueAnimator.ofFloat(fraction, 1f).apply {
            duration = 300
            addUpdateListener {
                fraction = it.animatedValue as Float
                requestLayout()
            }
        }.start()
    }
}
