// Stand-in for the maker's UI utility library (click listeners, delayed runs, runs bound to an activity's end and the background dispatcher), as far as the screens call it.
package base.util

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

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

    /** The dispatcher for work off the main thread. */
    @JvmStatic
    fun getDispatcher(): CoroutineDispatcher = Dispatchers.IO

    /** Runs [action] when [activity] is destroyed (at once if it already is). */
    @JvmStatic
    fun runWith(activity: Activity?, action: () -> Unit) {
        val owner = activity as? LifecycleOwner ?: return
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return action()
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) action()
            }
        })
    }

    @JvmStatic
    fun runDelayed(delay: Long, action: () -> Unit) {
        handler.postDelayed({ action() }, delay)
    }
}
