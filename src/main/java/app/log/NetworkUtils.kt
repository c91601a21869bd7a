package app.log

import android.content.Context
import android.net.ConnectivityManager

/** The device's network state as the screens check it before connecting. */
object NetworkUtils {
    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        // No ConnectivityManager, or no active network, counts as not connected.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The same check as isNetworkConnected.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean = isNetworkConnected(context)
}
