/*
 * Restarts the VPN connection by first settling any connection work in flight and then starting a
 * fresh connection. An ongoing connect is cancelled and stopped, an ongoing stop is awaited, and a
 * live connection is stopped. Both stop paths wait for the disconnected flow. The VPN is started
 * again only if the running state then reports true; otherwise it stops with reason 10 and
 * returns.
 */
package com.miderex.sdk

import android.content.Context
import com.miderex.core.util.NoLog
import kotlinx.coroutines.CoroutineScope
import analysis.BuryingPoint
import app.log2.DebugLogger
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first

internal class ChangeServerContinuation(
    private val repository: VpnRepository,
    private val context: Context
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A connect in progress is cancelled and its job awaited before stopping, so it cannot
        // finish after the stop.
        if (repository.connecting.get()) {
            DebugLogger.INSTANCE.log("vpn connecting, abort change server")

            NoLog.e(VpnRepository.TAG) { ChangeServerAbortPreConnectingLog.message() }

            repository.startJob?.cancelAndJoin()

            repository.stopVpn(context, 5)
            // Suspends until the service reports it has stopped, confirming the stop before the
            // next checks.
            repository.disconnectedFlow.first()

            NoLog.e(VpnRepository.TAG) { ChangeServerAbortPreConnectingEndLog.message() }
        }

        if (repository.disconnecting.get()) {
            DebugLogger.INSTANCE.log("vpn disconnecting, abort change server")

            NoLog.e(VpnRepository.TAG) { ChangeServerAbortPreDisconnectingLog.message() }

            // Unlike a pending connect, a pending stop is left to complete rather than cancelled;
            // a null job skips the wait.
            repository.stopJob?.join()
        }

        if (repository.connected.get()) {
            NoLog.e(VpnRepository.TAG) { ChangeServerAbortConnectionLog.message() }

            DebugLogger.INSTANCE.log("vpn connected, start change server")
            repository.stopVpn(context, 2)
            // Same wait as the aborted-connect path, so the restart begins only after the
            // disconnect is reported.
            repository.disconnectedFlow.first()
        }

        NoLog.e(VpnRepository.TAG) { ChangeServerBindStartLog.message() }

        val isBind = repository.getRunningStateAsync().await()

        if (!isBind) {
            DebugLogger.INSTANCE.log("vpn process not bounded, start binding vpn process")

            NoLog.e(VpnRepository.TAG) { ChangeServerBindErrorLog.message() }

            repository.stopVpn(context, 10)
            return
        }

        // Called only on the path that goes on to start the VPN.
        BuryingPoint.start()

        repository.startVpnCoroutine(context)
    }

    private object ChangeServerAbortPreConnectingLog {
        fun message(): String = "change vps abort pre connecting"
    }

    private object ChangeServerAbortPreConnectingEndLog {
        fun message(): String = "change vps abort pre connecting end"
    }

    private object ChangeServerAbortPreDisconnectingLog {
        fun message(): String = "change vps abort pre disconnecting"
    }

    private object ChangeServerAbortConnectionLog {
        fun message(): String = "change vps abort pre connection"
    }

    private object ChangeServerBindStartLog {
        fun message(): String = "change vps bind vpn service start"
    }

    private object ChangeServerBindErrorLog {
        fun message(): String = "change vps bind vpn service error"
    }
}
