package com.miderex.core

import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog

/**
 * A callback that ignores every event; listeners override only the events they need.
 */
open class SimpleRunningStateListener : IVpnServiceInterfaceCallback.Stub() {
    /**
     * Calls from another process arrive on a Binder thread, and calls from the same process arrive
     * on the caller's thread, so overrides must not assume the main thread.
     */
    override fun onRunningStateChange(state: Int) {
    }

    override fun onQosResult(key: String?, qos: MutableList<ProxyQos>?) {
    }

    override fun host(host: String) {
    }

    override fun onConnectionClosed(traffic: Traffic?, proxy: Proxy?, type: Int, time: Long) {
    }

    override fun onRealtimeTrafficUpdate(traffic: Traffic?, log: RealTimeTrafficLog?, time: Long, type: Int) {
    }

    override fun onTrafficUpdate(traffic: Traffic?, proxy: Proxy?, time: Long) {
    }

    override fun logCount(source: String?) {
    }
}
