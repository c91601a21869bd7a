/*
 * Formats a ByteBuffer's capacity, position and limit into a log line each time it is invoked.
 */
package com.miderex.core.dns

import java.nio.ByteBuffer

class BorrowedPacketLog(private val buffer: ByteBuffer): ()->String {
    override fun invoke(): String {
        // size is limit minus position, so position 12 and limit 40 give 28.
        return "borrowed packet capacity="+buffer.capacity()+" size="+(buffer.limit()-buffer.position())+" pos="+buffer.position()+" limit="+buffer.limit()
    }
}
