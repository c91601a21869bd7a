/*
 * Builds a log line with the milliseconds since start, how temp1 compares with packet, and temp1's
 * limit and position.
 */
package com.miderex.core.dns

import java.nio.ByteBuffer

class DnsTcpConsumedLog(private val start:Long, private val temp1:ByteBuffer, private val packet:ByteBuffer): ()->String{
    override fun invoke(): String {
        // Kotlin == calls ByteBuffer.equals, which compares the remaining bytes of both buffers
        // rather than identity.
        return "dns get over tcp consumed = "+(System.currentTimeMillis()-start) +" temp1 " + (if (temp1 == packet) "==" else "!=") + " packet  limit=" + temp1.limit() + " pos=" + temp1.position()
    }

}
