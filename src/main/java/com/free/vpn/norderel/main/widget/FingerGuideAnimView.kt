package com.free.vpn.norderel.main.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.free.fast.swift.vpn.status.R

/**
 * A finger that taps where it points: it moves between two vertical offsets, again and again,
 * until stopped or hidden.
 */
class FingerGuideAnimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    private var animator: ObjectAnimator? = null

    init {
        // The default finger image is used only when the layout set none.
        if (drawable == null) setImageResource(R.drawable.ic_boost_upload)
    }

    /** From [from] to [to] pixels down and back, each way taking half of [duration] ms. */
    fun setupAnimation(from: Int, to: Int, duration: Long): FingerGuideAnimView {
        // Any running animator is cancelled first, so two never drive translationY at once.
        stopAnimation()
        animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, from.toFloat(), to.toFloat()).apply {
            // Each leg gets half the time, so a full down-and-back cycle lasts duration. For
            // example, 1000 ms gives 500 ms each way.
            this.duration = duration / 2
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
        return this
    }

    fun startAnimation() {
        visibility = View.VISIBLE
        // Without an earlier setupAnimation, this only makes the view visible.
        animator?.start()
    }

    fun stopAnimation() {
        animator?.cancel()
    }

    fun hideAnimation() {
        stopAnimation()
        visibility = View.GONE
    }
}
