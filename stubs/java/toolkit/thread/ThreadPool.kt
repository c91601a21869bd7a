// Stand-in for the maker's thread toolkit (toolkit.thread): runs a task on a background pool; the pool type is
// kept only as a name.
package toolkit.thread

import java.util.concurrent.Executors

object ThreadPool {
    private val executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun execute(type: Int, task: Runnable) {
        executor.execute(task)
    }
}
