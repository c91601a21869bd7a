/*
 * Singleton that returns a fixed log message about job.join() returning.
 */
package com.miderex.core.dns

object JobJoinLog : Function0<String> {
    override fun invoke(): String {
        return "dns2socks5client job.join() return"
    }
}
