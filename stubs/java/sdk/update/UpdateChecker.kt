// Stand-in for the maker's in-app update library (not in the tree; its update service cannot be
// had): it never finds an update, and a check goes straight on to the request's callback.
package sdk.update

import android.content.Context
import app.feedback.UpdateRequest

object UpdateChecker {
    private val updater = Updater()

    @JvmStatic
    fun isUpdateAvailable(context: Context): Boolean = false

    @JvmStatic
    fun getUpdater(): Updater = updater

    /** Starts installing the update found; with none ever found, there is nothing to start. */
    @JvmStatic
    fun startUpdate(context: Context) {
    }

    class Updater {
        var request: UpdateRequest? = null

        fun getUpdater(): Updater = this

        fun check() {
            request?.callback?.invoke()
        }
    }
}
