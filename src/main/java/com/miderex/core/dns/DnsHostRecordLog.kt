package com.miderex.core.dns

import o.b.a.f_2
import o.b.a.v1

/**
 * Throws ClassCastException unless record is an f_2; the elapsed check happens only when the
 * logger evaluates it.
 */
class DnsHostRecordLog(private val host:String, private val record: v1):()->String {
    override fun invoke(): String {
        val recordHost = (record as f_2).j().a(true)
        val recordIp = (record as f_2).r()
        return "Get a DNS Host=$host record Host=$recordHost response-> ip:${recordIp.hostAddress}"
    }
}
