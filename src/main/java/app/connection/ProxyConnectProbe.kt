/*
 * Probes a proxy with repeated TCP connects on a protected socket until one succeeds or the time
 * budget runs out. testProxy runs this loop on the IO dispatcher with an 8000 ms budget. Zero or
 * more is the connect time in milliseconds. -1 means the last failure happened while the device
 * reported no network. -3 means the connect failed while the network was up, or that no attempt
 * was made.
 */
package app.connection

import app.log2.VpnManager
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.sdk.net.NetworkRepository
import com.miderex.sdk.net.okhttp.ProtectedSocketFactory
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun ProxyConnectProbe(
    proxy: Proxy,
    t: Long,
    startTime: Long
): Int {
    var socketResult: Int = -3
    while (System.currentTimeMillis() - startTime < t && socketResult < 0) {
        val t0 = System.currentTimeMillis()
        val socket = ProtectedSocketFactory.instance.createStreamSocket(false)
        try {
            val remaining = (t - (System.currentTimeMillis() - startTime)).toInt()
            // The connect timeout never drops below 4000 ms, so with 1500 ms of budget left a try
            // still waits up to 4000 ms and can overrun the budget.
            val timeout = maxOf(remaining, 4000)
            socket.connect(
                InetSocketAddress(proxy.host, proxy.port),
                timeout
            )
            socketResult = (System.currentTimeMillis() - t0).toInt()
        } catch (e: Exception) {
            VpnManager.connectionState?.reportError(
                proxy.host!!,
                proxy.port,
                e
            )
            if (!NetworkRepository.getInstance().isNetworkConnected()) {
                socketResult = -1
                // While offline, this pause keeps the loop from retrying at once.
                delay(2000)
            } else {
                NoLog.e(ProxyTester.TAG, { "connect to ${proxy.host}:${proxy.port} failed" }, e)
                socketResult = -3
            }
        } finally {
            // Close quietly; only runtime exceptions propagate
            try {
                socket.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (_: Exception) {
            }
        }
    }
    return socketResult
}

/**
 * Tests one proxy by a TCP connect outside the tunnel, within [BUDGET_MS].
 */
class ProxyTester private constructor() {
    companion object {
        const val TAG = "ProxyProbe"
        private const val BUDGET_MS = 8000L
        private val instance = ProxyTester()

        fun getInstance() = instance
    }

    // canSpeed (a speed test beside the connect) is not offered; both forms only connect.
    suspend fun testProxy(proxy: Proxy?, canSpeed: Boolean = true): Int {
        // A null proxy or a null host gives -3 without any connect.
        if (proxy?.host == null) return -3
        return withContext(Dispatchers.IO) { ProxyConnectProbe(proxy, BUDGET_MS, System.currentTimeMillis()) }
    }
}
