package app.packages

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import com.free.fast.swift.vpn.status.R

/**
 * The home screen's state transitions around the connect animation: the app grid slides up once
 * connected, the animation area shrinks back on disconnect.
 */
class ConnectAnimHelper(private val mainLayout: ViewGroup) {

    /**
     * Both views are looked up on every access. A missing view gives null, and the call on it is
     * skipped.
     */
    private val animView: View? get() = mainLayout.findViewById(R.id.connectAnimViewContainer)
    private val appList: View? get() = mainLayout.findViewById(R.id.appListView)
    private var running: Animator? = null

    fun onConnectSuccess() {
        running?.cancel()
    }

    fun startConnectingAnim() {
        animView?.alpha = 1f
    }

    fun stopConnectingAnim() {
        running?.cancel()
    }

    fun resetAnim() {
        running?.cancel()
        animView?.alpha = 1f
    }

    fun showConnectedAnim() {
        animView?.alpha = 1f
    }

    /** Slides the app grid up into view, then runs [end]. */
    fun startConnectedAnim(end: () -> Unit) {
        // Without the grid, end runs at once with no animation.
        val list = appList ?: return end()
        list.visibility = View.VISIBLE
        // Starts a quarter of the layout height below its place and slides up. Example: a 1600 px
        // layout starts 400 px down.
        play(ObjectAnimator.ofFloat(list, View.TRANSLATION_Y, mainLayout.height / 4f, 0f), end)
    }

    /** Fades the animation area out and back, then runs [end]. */
    fun startDisconnectAnim(end: () -> Unit) {
        val view = animView ?: return end()
        play(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f, 1f), end)
    }

    /**
     * Cancelling fires the end listener, so a pending end callback runs here too.
     */
    fun release() {
        running?.cancel()
        running = null
    }

    private fun play(animator: Animator, end: () -> Unit) {
        // Only one animation runs at a time. Cancelling the previous one still fires its end
        // listener, so its end callback runs before the new one starts.
        running?.cancel()
        running = animator
        animator.duration = 500L
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // running is cleared only if it still holds this animator, so a newer one that
                // replaced it is kept.
                if (running === animation) running = null
                end()
            }
        })
        animator.start()
    }
}
