package com.miderex.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class StopServiceContinuation(
    private val repository: VpnRepository,
    private val context: Context,
    private val stopReason: Int
) {
    suspend fun run(scope: CoroutineScope) {
        // Only the caller that flips the disconnecting flag from false to true proceeds;
        // concurrent stop requests return here without side effects.
        if (!repository.disconnecting.compareAndSet(false, true)) return

        repository.broadcastListener(
            context,
            "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING"
        )

        // NonCancellable lets a stop cancelled by a newer one finish and clear the flag below.
        val runningResult = withContext(NonCancellable) { repository.getRunningStateAsync().await() }

        if (!runningResult) {
            // Reason 10 is used when no running state is reported, instead of the caller's
            // stopReason; the disconnecting flag is cleared so later toggles still run.
            repository.stopVpn(context, 10)
            repository.disconnecting.set(false)
            return
        }

        repository.stopVpn(context, stopReason)
        // Flags are cleared only after stopVpn returns, so a new stop cannot start while this
        // one is still in progress.
        repository.disconnecting.set(false)
        repository.connected.set(false)
    }
}
