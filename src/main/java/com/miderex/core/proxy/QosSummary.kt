/*
 * Log text that joins the dnsQos and tcpQos end() results with a comma.
 */
package com.miderex.core.proxy

internal class QosSummary(
    private val server: LocalProxyQosServer,
) : () -> Any {
    override fun invoke(): Any = server.dnsQos.end().toString() + "," + server.tcpQos.end().toString()
}
