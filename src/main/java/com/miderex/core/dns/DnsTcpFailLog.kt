/*
 * Singleton that returns the fixed log message for a failed TCP lookup.
 */
package com.miderex.core.dns

object DnsTcpFailLog:Function0<String> {
    override fun invoke(): String {
        return "dns tcp fail"
    }
}
