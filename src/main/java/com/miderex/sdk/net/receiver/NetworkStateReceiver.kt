/*
 * Reports connectivity changes into a caller-supplied LiveData. Once registered for the
 * connectivity broadcast, it posts true when the active network exists and is connected, and false
 * otherwise.
 */
package com.miderex.sdk.net.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.MutableLiveData
import app.network.NetworkRegistrar

class NetworkStateReceiver(
    private val liveData: MutableLiveData<Boolean>
) : BroadcastReceiver(),
    NetworkRegistrar {

    /**
     * postValue delivers on the main thread asynchronously, so several quick posts may reach
     * observers as only the last value.
     */
    private fun postConnected() {
        liveData.postValue(true)
    }

    private fun postDisconnected() {
        liveData.postValue(false)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intent actions are interned, so a reference comparison is enough here
        if (intent.action === ConnectivityManager.CONNECTIVITY_ACTION) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // A null activeNetworkInfo means no active network and is reported as disconnected.
            if (networkInfo != null && networkInfo.isConnected)
                postConnected()
            else
                postDisconnected()
        }
    }

    override fun register(context: Context) {
        // The filter admits only the connectivity action, which onReceive checks again before
        // querying the network state.
        context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
