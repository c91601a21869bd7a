/*
 * Logs the milliseconds from start to the moment the message is built.
 */
package com.miderex.core.dns

class DnsUdpConsumedLog(private val start: Long) : () -> String {
    override fun invoke(): String {
        return "dns get over udp consumed = " + (System.currentTimeMillis() - start)
    }
}
