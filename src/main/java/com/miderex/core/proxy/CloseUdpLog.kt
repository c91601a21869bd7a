/*
 * Log-message supplier for closing the UDP datagram channel.
 */
package com.miderex.core.proxy

internal object CloseUdpLog : () -> Any {
    override fun invoke(): Any = "close udp datagram"
}
