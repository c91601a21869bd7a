// Stand-in for the maker's crash-report library (not in the tree): a caught exception is written
// to the log, where a crash service would upload it.
package app.core.common.module.util.report

import android.util.Log

object ExceptionReporter {
    @JvmStatic
    fun report(e: Throwable) {
        Log.e("ExceptionReporter", "caught", e)
    }
}
