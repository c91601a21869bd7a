/*
 * Builds a log line, when invoked, that names a host and the IPv4 address held in the given A
 * record.
 */
package com.miderex.core.dns

import org.xbill.DNS.ARecord
import org.xbill.DNS.Record

/**
 * Throws ClassCastException unless record is an ARecord.
 */
class BypassListAddLog(private val host:String, private val record: Record):()->String {
    override fun invoke(): String {
        val recordIp = (record as ARecord).address
        // hostAddress gives the address as text, for example 10.0.0.1.
        return "add host to not bypass list $host ips = ${recordIp.hostAddress}"
    }
}
