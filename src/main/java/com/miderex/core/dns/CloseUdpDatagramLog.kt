/*
 * Singleton that returns a fixed log message about closing the UDP datagram.
 */
package com.miderex.core.dns

object CloseUdpDatagramLog:Function0<String> {
    override fun invoke(): String {
        return "close udp datagram"
    }
}
