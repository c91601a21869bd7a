// Stand-in for the maker's stats SDK event tracker: the event goes to the log, nothing is sent.
package app.stats.sdk.event.report

import android.util.Log

object Tracker {
    @JvmStatic
    fun track(event: String) {
        Log.i("Tracker", event)
    }
}
