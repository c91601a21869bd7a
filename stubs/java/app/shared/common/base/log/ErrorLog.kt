// Stand-in for the maker's shared logging library (not in the tree): the top-level error log
// function the app's screens call.
package app.shared.common.base.log

import android.util.Log

fun logError(message: String, throwable: Throwable) {
    Log.e("error", message, throwable)
}
