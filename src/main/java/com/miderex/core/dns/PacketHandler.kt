/*
 * Selector callback: each time it is invoked with a key, it passes the stored datagram channel to
 * the client's handlePacket.
 */
package com.miderex.core.dns

import java.net.SocketAddress
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey

class PacketHandler(private val channel:DatagramChannel, private val client:Dns2Socks5Client, address:SocketAddress) : (SelectionKey)->Unit {
    override fun invoke(key: SelectionKey) {
        client.handlePacket(channel)
    }

}
