/*
 * Holds a socket channel together with its proxy context and, when invoked, suspends until the
 * server's channel monitor reports that channel readable.
 */
package com.miderex.core.proxy

import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.net.HttpOverSocks5

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

import kotlin.coroutines.Continuation

private class ChannelWaitLambda(
	val channel: SocketChannel,
	val server: LocalProxyQosServer,
	val address: InetSocketAddress,
	val socks: HttpOverSocks5,
	val buffer: ByteBuffer,
	val continuation: Continuation<*>,
	val host: String
) {
	var label: Int = 0

	suspend operator fun invoke() {
		val monitor: ChannelMonitor = server.monitor
		// OP_READ limits the wait to readability, not writability or connection.
		monitor.wait(channel, SelectionKey.OP_READ)
	}
}
