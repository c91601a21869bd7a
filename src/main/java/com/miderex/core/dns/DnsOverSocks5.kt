package com.miderex.core.dns

import com.miderex.core.net.readSocks5Replies
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Wraps DNS messages for a SOCKS5 relay (RFC 1928) towards the DNS server host:port: over TCP the
 * greeting, the CONNECT request and the 2-byte length prefix go in one write; over UDP the message
 * gets the SOCKS5 UDP request header.
 */
class DnsOverSocks5(private val host: String, private val port: Int) {
    private val address: ByteArray = run {
        val numeric = if (host.isNotEmpty() && host.all { it.isDigit() || it == '.' || it == ':' }) {
            InetAddress.getByName(host)
        } else null
        when (numeric) {
            is Inet4Address -> byteArrayOf(1) + numeric.address
            is Inet6Address -> byteArrayOf(4) + numeric.address
            else -> byteArrayOf(3, host.length.toByte()) + host.toByteArray()
        } + byteArrayOf((port shr 8).toByte(), port.toByte())
    }

    fun tcpWrap(message: ByteBuffer): ByteBuffer {
        val length = message.remaining()
        return ByteBuffer.allocate(3 + 3 + address.size + 2 + length).apply {
            // Greeting: version 5, one method, no authentication.
            put(byteArrayOf(5, 1, 0))
            // Request header: version 5, CONNECT, reserved byte, followed by the address.
            put(byteArrayOf(5, 1, 0))
            put(address)
            // The DNS-over-TCP length prefix, so the message length must fit in 16 bits.
            putShort(length.toShort())
            put(message)
            flip()
        }
    }

    /**
     * Reads the method reply, the CONNECT reply and the length-prefixed DNS reply into the cleared
     * buffer, calling wait whenever nothing can be read yet. On return the buffer's position and
     * limit enclose the DNS reply.
     */
    suspend fun tcpUnwrap(buffer: ByteBuffer, reader: (ByteBuffer) -> Int, wait: suspend () -> Unit) {
        suspend fun fill(size: Int) {
            while (buffer.position() < size) {
                // The buffer's limit must cover the whole reply, or reading fails instead of
                // overflowing.
                if (size > buffer.limit()) throw IOException("SOCKS5 reply of $size bytes is too large")
                val read = reader(buffer)
                if (read < 0) throw IOException("SOCKS5 relay closed the connection")
                // 0 means the non-blocking channel has nothing yet.
                if (read == 0) wait()
            }
        }
        // The returned value is the offset at which the 2-byte length prefix starts.
        val header = readSocks5Replies(buffer) { fill(it) }
        fill(header + 2)
        // Unsigned 16-bit length. For example, bytes 01 2C give 300.
        val length = buffer.getShort(header).toInt() and 0xFFFF
        fill(header + 2 + length)
        buffer.limit(header + 2 + length)
        buffer.position(header + 2)
    }

    fun udpWrap(message: ByteBuffer): ByteBuffer =
        ByteBuffer.allocate(3 + address.size + message.remaining()).apply {
            // Two reserved bytes, then FRAG 0 (not fragmented).
            put(byteArrayOf(0, 0, 0))
            put(address)
            put(message)
            flip()
        }

    /**
     * Skips the SOCKS5 UDP header, so the buffer's position is at the DNS reply.
     */
    fun udpUnwrap(buffer: ByteBuffer) {
        // This checks only the fixed 4-byte header.
        if (buffer.remaining() < 4) throw IOException("short SOCKS5 datagram")
        val start = buffer.position()
        if (buffer.get(start + 2).toInt() != 0) throw IOException("fragmented SOCKS5 datagram")
        val addressSize = when (buffer.get(start + 3).toInt()) {
            1 -> 4
            4 -> 16
            // Domain address: a length byte plus that many name bytes.
            3 -> 1 + (buffer.get(start + 4).toInt() and 0xFF)
            else -> throw IOException("SOCKS5 unknown address type ${buffer.get(start + 3)}")
        }
        // 4 header bytes, the address, then 2 port bytes. For an IPv4 sender that is 4 + 4 + 2 =
        // 10.
        buffer.position(start + 4 + addressSize + 2)
    }
}
