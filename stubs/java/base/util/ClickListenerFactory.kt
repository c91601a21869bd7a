// Stand-in for the maker's UI utility library (click listeners and delayed runs), as far as the screens call it.
package base.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

/** Click listeners that ignore a repeat tap within half a second, and delayed runs on the main thread. */
object ClickListenerFactory {

    private const val INTERVAL = 500L
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun create(action: () -> Unit): View.OnClickListener {
        var last = 0L
        return View.OnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (last == 0L || now - last >= INTERVAL) {
                last = now
                action()
            }
        }
    }

    @JvmStatic
    fun createClickListener(action: () -> Unit): View.OnClickListener = create(action)

    @JvmStatic
    fun runDelayed(delay: Long, action: () -> Unit) {
        handler.postDelayed({ action() }, delay)
    }
}
