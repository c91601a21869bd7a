/*
 * Bridges running-state callbacks from the core engine into VpnRepository. Each callback updates
 * repository fields or flows, or passes traffic and proxy data on to every entry in the
 * repository's statusListeners. Most of this work is posted to the main dispatcher through
 * GlobalScope. The connected flag is the exception: it is cleared directly on the calling thread
 * in onConnectionClosed. lastStateTime holds the time of the latest traffic update and is reset to
 * -1 when a connection closes, and QoS results are matched by host to pending entries in
 * repository.qosRequests.
 */
package com.miderex.sdk

import analysis.BuryingPoint
import com.miderex.core.SimpleRunningStateListener
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.core.util.NoLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AtLeastOneRunningStateListener(private val repository: VpnRepository) :
    SimpleRunningStateListener() {
    override fun host(host: String) {
    }

    override fun onConnectionClosed(
        traffic: Traffic?,
        proxy: Proxy?,
        type: Int,
        time: Long
    ) {
        // This block runs later on the main thread, while connected is cleared synchronously
        // below, so the flag is already false before this block runs.
        GlobalScope.launch(Dispatchers.Main) {
            repository.lastStateTime = -1
            BuryingPoint.disconnectEnd(traffic, type)
            // The nested launch is queued as a separate main-thread task, so listeners hear of the
            // close only after the lastStateTime reset and disconnectEnd have run.
            GlobalScope.launch(Dispatchers.Main) {
                repository.statusListeners.forEach {
                    it.onConnectionClosed(
                        traffic?.txRate,
                        traffic?.rxRate,
                        traffic?.txTotal,
                        traffic?.rxTotal,
                        proxy?.host,
                        proxy?.cityId,
                        proxy?.abbreviation,
                        proxy?.vpsId,
                        proxy?.isPremium,
                        getShowStopReason(type),
                        time
                    )
                }
            }
        }
        repository.connected.set(false)
    }

    // Every stop reason in the 30s range is reported as 3
    private fun getShowStopReason(type: Int): Int {
        // Integer division drops the last digit: 30 and 37 give 3, so 3 is returned; 12 gives 1,
        // so 12 passes through; -35 gives -3 and is returned unchanged.
        return if (type / 10 == 3) 3 else type
    }

    override fun onQosResult(host: String?, qosResults: MutableList<ProxyQos>?) {
        super.onQosResult(host, qosResults)
        // A null host, or null or empty results, are ignored, and any matching request stays
        // pending.
        if (host != null && !qosResults.isNullOrEmpty()) {
            NoLog.e("QosResult") {
                "on qos result ${if (repository.qosRequests.firstOrNull { it.first == host } != null) "get" else "not found"}"
            }
            // Only the first request registered for this host receives results, and it is no
            // longer pending; tryEmit may drop them without suspending.
            repository.qosRequests.firstOrNull { it.first == host }?.let {
                repository.qosRequests.remove(it)
                it.second.tryEmit(qosResults)
            }
        }
    }

    override fun onRunningStateChange(state: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            NoLog.e(VpnRepository.TAG) { "onRunningStateChange state=$state" }
            // Values other than 0, 2, 4, 5 and 6 are only logged. State 2 emits on the flows but
            // does not set connected to true here.
            when (state) {
                2 -> {
                    repository.connectedFlow.tryEmit(true)
                    repository.bindFlow.tryEmit(true)
                }
                5 -> {
                    repository.changingFlow.tryEmit(true)
                }
                0 -> {
                    repository.connected.set(false)
                    repository.disconnectedFlow.tryEmit(true)
                }
                6 -> {
                    repository.connected.set(false)
                    repository.changingFlow.tryEmit(false)
                }
                4 -> {
                    repository.connected.set(false)
                    repository.connectedFlow.tryEmit(false)
                }
            }
        }
    }

    override fun onRealtimeTrafficUpdate(
        traffic: Traffic?,
        realTimeTrafficLog: RealTimeTrafficLog?,
        time: Long,
        type: Int
    ) {

    }

    override fun onTrafficUpdate(traffic: Traffic?, proxy: Proxy?, time: Long) {
        GlobalScope.launch(Dispatchers.Main) {
            // Recorded before listeners are notified; onConnectionClosed resets it to -1.
            repository.lastStateTime = time
            repository.statusListeners.forEach {
                // Only the current rates are sent here; tx and rx totals are passed to listeners
                // only on connection close.
                it.onVpnStatusUpdate(
                    traffic?.txRate,
                    traffic?.rxRate,
                    proxy?.host,
                    proxy?.cityId,
                    proxy?.abbreviation,
                    proxy?.vpsId,
                    proxy?.isPremium,
                    time
                )
            }
        }
    }
}
