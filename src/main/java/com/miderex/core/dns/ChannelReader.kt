/*
 * Wraps a SocketChannel so that reading into a buffer can be passed around as a function.
 */
package com.miderex.core.dns

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class ChannelReader(val channel: SocketChannel): (ByteBuffer) -> Int {
    override fun invoke(buffer: ByteBuffer): Int {
        // Returns -1 once the peer has closed the stream.
        return channel.read(buffer)
    }
}
