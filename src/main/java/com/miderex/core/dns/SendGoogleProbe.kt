package com.miderex.core.dns

import java.nio.ByteBuffer
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Message
import org.xbill.DNS.DClass
import org.xbill.DNS.Type

class SendGoogleProbe(private val client: Dns2Socks5Client, private val buffer: ByteBuffer) {

    suspend operator fun invoke(): ByteBuffer? {
        // clear resets position to zero, so the query overwrites any earlier contents from the
        // start.
        buffer.clear()
        // type A, class IN query record
        buffer.put(
                Message.newQuery(
                        Record.newRecord(
                                Name.fromString("www.google.com."),
                                Type.A,
                                DClass.IN,
                                120L
                        )
                ).toWire()
        )
        // flip sets limit to the query's length and position to zero, so forward reads exactly the
        // query bytes.
        buffer.flip()
        val socks5Forwarder = client.socks5Server
        return client.forward(buffer, socks5Forwarder, false)
    }
}
