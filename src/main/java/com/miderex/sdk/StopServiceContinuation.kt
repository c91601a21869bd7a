package com.miderex.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class StopServiceContinuation(
    private val repository: VpnRepository,
    private val context: Context,
    private val stopReason: Int
) {
    suspend fun run(scope: CoroutineScope) {
        // Only the caller that flips the disconnecting flag from false to true proceeds;
        // concurrent stop requests return here without side effects.
        if (!VpnRepository.getDisconnectingFlag(repository).compareAndSet(false, true)) return

        VpnRepository.dispatchBroadcastActionFrom(
            repository,
            context,
            "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING"
        )

        val runningResult = repository.getRunningStateAsync().await()

        if (!runningResult) {
            // Reason 10 is used when no running state is reported, instead of the caller's
            // stopReason; both flags stay unchanged on this path.
            VpnRepository.stopVpnFrom(repository, context, 10)
            return
        }

        VpnRepository.stopVpnFrom(repository, context, stopReason)
        // Flags are cleared only after stopVpnFrom returns, so a new stop cannot start while this
        // one is still in progress.
        VpnRepository.getDisconnectingFlag(repository).set(false)
        VpnRepository.getConnectedFlag(repository).set(false)
    }
}
