package com.miderex.core.net

import java.io.IOException
import java.nio.ByteBuffer

/**
 * Wraps an HTTP request for a SOCKS5 relay (RFC 1928) towards host:port, the greeting and the
 * CONNECT request going in the same write as the request, and strips the relay's replies from
 * what comes back.
 */
class HttpOverSocks5(private val host: String, private val port: Int) {

    /**
     * Size is 3 greeting bytes (version 5, one method, no auth), 5 CONNECT bytes (version,
     * connect, reserved, domain type, name length), the name and 2 port bytes. For example,
     * "example.com" with a 100-byte request gives 3 + 5 + 11 + 2 + 100 = 121.
     */
    fun wrap(request: ByteBuffer): ByteBuffer {
        val name = host.toByteArray()
        return ByteBuffer.allocate(3 + 5 + name.size + 2 + request.remaining()).apply {
            put(byteArrayOf(5, 1, 0))
            put(byteArrayOf(5, 1, 0, 3, name.size.toByte()))
            put(name)
            // ByteBuffer writes big-endian, the network order SOCKS5 expects.
            putShort(port.toShort())
            // Consumes request: its position ends at its limit.
            put(request)
            flip()
        }
    }

    /**
     * Reads into the cleared buffer until both SOCKS5 replies are in, then moves what followed
     * them (the start of the HTTP response) to the buffer's start; the buffer stays in write mode.
     */
    suspend fun unwrap(buffer: ByteBuffer, reader: (ByteBuffer) -> Int, wait: suspend () -> Unit) {
        // Keeps reading until at least size bytes are in. A read of 0 waits, and end of stream
        // throws.
        suspend fun fill(size: Int) {
            while (buffer.position() < size) {
                val read = reader(buffer)
                if (read < 0) throw IOException("SOCKS5 relay closed the connection")
                if (read == 0) wait()
            }
        }
        // fill may read past the replies, so the bytes after header are kept and moved to the
        // start.
        val header = readSocks5Replies(buffer) { fill(it) }
        buffer.flip()
        buffer.position(header)
        buffer.compact()
    }
}

/**
 * Reads the relay's method reply and CONNECT reply into the buffer from its start, with fill(n) returning once n
 * bytes are in, and returns their size.
 */
internal suspend fun readSocks5Replies(buffer: ByteBuffer, fill: suspend (Int) -> Unit): Int {
    fill(2)
    if (buffer.get(0).toInt() != 5 || buffer.get(1).toInt() != 0) throw IOException("SOCKS5 method refused")
    // Two method bytes plus five CONNECT bytes reach index 6, the domain length byte.
    fill(2 + 5)
    if (buffer.get(3).toInt() != 0) throw IOException("SOCKS5 connect failed: ${buffer.get(3)}")
    val addressSize = when (buffer.get(5).toInt()) {
        1 -> 4
        4 -> 16
        3 -> 1 + (buffer.get(6).toInt() and 0xFF)
        else -> throw IOException("SOCKS5 unknown address type ${buffer.get(5)}")
    }
    // An IPv4 reply gives 2 + 4 + 4 + 2 = 12 bytes. A domain of 11 bytes gives 2 + 4 + 12 + 2 =
    // 20.
    val header = 2 + 4 + addressSize + 2
    fill(header)
    return header
}
