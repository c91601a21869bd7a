/*
 * Builds, only when invoked, a log message naming the proxy used as interface server.
 */
package app.connection2

import com.miderex.core.model.Proxy

internal class InterfaceServerFoundLog(private val proxy: Proxy) : () -> Any {
    override fun invoke(): Any =
        "get the interface server $proxy"
}
