/*
 * Log-message supplier naming the address a connection reached.
 */
package com.miderex.core.proxy

import java.net.InetSocketAddress

internal class ConnectedLog(
    private val address: InetSocketAddress,
) : () -> Any {
    override fun invoke(): Any = "connected to $address"
}
