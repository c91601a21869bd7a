// Stand-in for the maker's log library (common.core.support.log.core): a tagged line in the platform log.
package common.core.support.log.core

object Logger {
    @JvmStatic
    fun log(tag: String, message: String) {
        android.util.Log.i(tag, message)
    }
}
