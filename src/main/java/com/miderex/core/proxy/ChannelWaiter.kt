/*
 * Suspends until the socket channel is ready to read, through the server's shared monitor watching
 * OP_READ.
 */
package com.miderex.core.proxy

import com.miderex.core.dns.ChannelMonitor
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

internal class ChannelWaiter(
    private val channel: SocketChannel,
    private val server: LocalProxyQosServer,
    private val address: SocketAddress,
    private val buffer: ByteBuffer,
) {
    suspend fun invoke() {
        server.monitor.wait(channel, SelectionKey.OP_READ)
    }
}
