/*
 * Singleton that returns a fixed log message about closing the DNS socket.
 */
package com.miderex.core.dns

object CloseDnsSocketLog:Function0<String> {
    override fun invoke(): String {
        return "close dns socket"
    }
}
