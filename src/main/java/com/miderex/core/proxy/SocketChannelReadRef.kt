/*
 * Wraps a channel read as a function returning bytes read, or -1 at stream end.
 */
package com.miderex.core.proxy

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

private class SocketChannelReadRef(private val channel: SocketChannel) : (ByteBuffer) -> Int {
	override fun invoke(buffer: ByteBuffer): Int = channel.read(buffer)
}
