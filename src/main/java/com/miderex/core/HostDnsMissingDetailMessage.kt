/*
 * Builds a log line saying the given host has not requested DNS before.
 */
package com.miderex.core

internal class HostDnsMissingDetailMessage(private val host: String) : () -> Any {
    override fun invoke(): Any {
        return "host: $host hasn't requested dns before"
    }
}
