/*
 * Log-message supplier for closing the DNS socket.
 */
package com.miderex.core.proxy

internal object CloseDnsLog : () -> Any {
    override fun invoke(): Any = "close dns socket"
}
