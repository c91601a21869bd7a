/*
 * Builds a log line from the proxy host and the IntRef round-trip value at the time it is invoked.
 */
package app.connection

import com.miderex.core.model.Proxy
import kotlin.jvm.internal.Ref

private class ProxyDescription(
    private val proxy: Proxy?,
    private val proxyRtt: Ref.IntRef
) : () -> String {
    override fun invoke(): String =
        "proxy:" + proxy?.host + " -> " + proxyRtt.element + "ms"
}
