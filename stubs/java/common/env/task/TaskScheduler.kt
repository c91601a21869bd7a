// Stand-in for the maker's task scheduler (common.env.task): runs start-up tasks on the main thread in the
// order of their priority (lower first), each priority after the ones before it, one main-loop pass apart.
package common.env.task

import android.os.Handler
import android.os.Looper

object TaskScheduler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun schedule(priority: Int, task: Runnable) {
        handler.postDelayed(task, priority.toLong())
    }
}
