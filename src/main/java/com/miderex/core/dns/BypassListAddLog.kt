package com.miderex.core.dns

import o.b.a.f_2
import o.b.a.v1

/**
 * Throws ClassCastException unless record is an f_2.
 */
class BypassListAddLog(private val host:String, private val record: v1):()->String {
    override fun invoke(): String {
        val recordIp = (record as f_2).r()
        return "add host to not bypass list $host ips = ${recordIp.hostAddress}"
    }
}
