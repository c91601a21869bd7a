/*
 * Singleton that returns the fixed log message for a failed UDP lookup.
 */
package com.miderex.core.dns

object DnsUdpFailLog:Function0<String> {
    override fun invoke(): String {
        return "dns udp fail"
    }
}
