/*
 * Builds a log line with a sender's host and port, plus a ByteBuffer's unread size, position and
 * limit.
 */
package com.miderex.core.dns

import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer

class HandlePacketLog(private val address: SocketAddress, private val buffer: ByteBuffer) : () -> String {
    override fun invoke(): String {
        // An address that is not an InetSocketAddress becomes null, so its host and port print as
        // "null".
        val address = address as? InetSocketAddress
        return "${address?.hostString}:${address?.port} original handle packet size=" + (buffer.limit() - buffer.position()) + " pos=" + buffer.position() + " limit=" + buffer.limit()
    }
}
