package com.miderex.core.dns

import org.xbill.DNS.ARecord
import org.xbill.DNS.Record

/**
 * Throws ClassCastException unless record is an ARecord; the elapsed check happens only when the
 * logger evaluates it.
 */
class DnsHostRecordLog(private val host:String, private val record: Record):()->String {
    override fun invoke(): String {
        val recordHost = (record as ARecord).name.toString(true)
        val recordIp = record.address
        return "Get a DNS Host=$host record Host=$recordHost response-> ip:${recordIp.hostAddress}"
    }
}
