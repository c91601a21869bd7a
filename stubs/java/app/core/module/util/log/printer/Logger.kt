// Stand-in for the maker's app.core.module.util.log.printer: debug log lines to logcat.
package app.core.module.util.log.printer

import android.util.Log

object Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
