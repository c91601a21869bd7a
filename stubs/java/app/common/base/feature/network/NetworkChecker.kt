// Stand-in for the maker's network utility library: whether the device has a connected network.
package app.common.base.feature.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecker {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
