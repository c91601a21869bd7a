/*
 * Suspends for t milliseconds, then always returns -2.
 */
package app.connection

import com.miderex.core.model.Proxy
import kotlinx.coroutines.delay

private suspend fun ProxyDelay(
    proxy: Proxy,
    t: Long,
    startTime: Long
): Int {
    delay(t)
    return -2
}
