package app.connection

import app.log2.VpnManager
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.sdk.net.NetworkRepository
import com.miderex.sdk.net.okhttp.ProtectedSocketFactory
import java.net.InetSocketAddress
import kotlinx.coroutines.delay

/**
 * Returns connect time in ms on success, -1 if the device has no connectivity, and -3 on any other
 * failure.
 */
private suspend fun ProxyConnectProbe(
    proxy: Proxy,
    t: Long,
    startTime: Long
): Int {
    var socketResult: Int = -3
    // Retries until a connect succeeds or the overall budget t, counted from startTime, runs out.
    while (System.currentTimeMillis() - startTime < t && socketResult < 0) {
        val t0 = System.currentTimeMillis()
        val socket = ProtectedSocketFactory.instance.createStreamSocket(false)
        try {
            val remaining = (t - (System.currentTimeMillis() - startTime)).toInt()
            // The timeout is never below 4000 ms, so the last attempt can run past the budget.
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
            if (!NetworkRepository.hasConnectivity()) {
                socketResult = -1
                // Waits 2 s before retrying while the device is offline, instead of spinning.
                delay(2000)
            } else {
                NoLog.e(ProxyProbe.TAG, l.a.a.k_2.a, e)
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
