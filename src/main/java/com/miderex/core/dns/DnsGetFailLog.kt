/*
 * Logs the milliseconds from start to the moment the message is built.
 */
package com.miderex.core.dns

class DnsGetFailLog(private val start:Long):()->String {
    override fun invoke(): String {
        return "dns get fail consumed = "+(System.currentTimeMillis()-start)
    }
}
