package com.miderex.sdk

import android.content.Context
import com.miderex.core.util.NoLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import vpn.sdk.core.monitor.StatusRecorder
import vpn.sdk.core.session.SessionTracker

internal class ChangeServerContinuation(
    private val repository: VpnRepository,
    private val context: Context
) {

    /**
     * Steps run in order: abort a connect in progress, wait out a disconnect, stop a live
     * connection, then check the running state and start again.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        if (VpnRepository.getConnectingFlag(repository).get()) {
            StatusRecorder.record("vpn connecting, abort change server")

            NoLog.e(VpnRepository.getTag()) { ChangeServerAbortPreConnectingLog.message() }

            // The start job is cancelled and joined before stopping, so it cannot continue
            // connecting after the stop.
            VpnRepository.getStartJob(repository)?.cancelAndJoin()

            VpnRepository.stopVpnFrom(repository, context, 5)
            // Suspends until the failed flow delivers a value, confirming the stop before the next
            // checks.
            repository.getFailedFlow().receive()

            NoLog.e(VpnRepository.getTag()) { ChangeServerAbortPreConnectingEndLog.message() }
        }

        if (VpnRepository.getDisconnectingFlag(repository).get()) {
            StatusRecorder.record("vpn disconnecting, abort change server")

            NoLog.e(VpnRepository.getTag()) { ChangeServerAbortPreDisconnectingLog.message() }

            // Only waits for the stop job; a disconnect is never cancelled.
            VpnRepository.getStopJob(repository)?.join()
        }

        if (VpnRepository.getConnectedFlag(repository).get()) {
            NoLog.e(VpnRepository.getTag()) { ChangeServerAbortConnectionLog.message() }

            StatusRecorder.record("vpn connected, start change server")
            // Reason 2 marks a stop that is part of a server change.
            repository.stopVpnService(context, 2)
            repository.getFailedFlow().receive()
        }

        NoLog.e(VpnRepository.getTag()) { ChangeServerBindStartLog.message() }

        val isBind = repository.getRunningStateAsync().await()

        if (!isBind) {
            StatusRecorder.record("vpn process not bounded, start binding vpn process")

            NoLog.e(VpnRepository.getTag()) { ChangeServerBindErrorLog.message() }

            // Without a running state, the change ends in a stop with reason 10 and no new
            // session.
            VpnRepository.stopVpnFrom(repository, context, 10)
            return
        }

        // Session tracking begins only once the running state is confirmed, just before the
        // restart.
        SessionTracker.begin()

        repository.canStartVpn(context)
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
