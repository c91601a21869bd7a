/*
 * Builds a log message with the numeric stop reason and the current thread id at invoke time.
 */
package com.miderex.core

internal class StopServiceLog(
        private val reason: Int
) : () -> Any {
    override fun invoke(): Any = "stop vpn service for " + reason + " thread: " + Thread.currentThread().id
}
