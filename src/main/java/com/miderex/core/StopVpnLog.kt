/*
 * Builds a log message carrying the numeric stop reason, formatted only when invoked.
 */
package com.miderex.core

internal class StopVpnLog(
        private val reason: Int
) : () -> Any {
    override fun invoke(): Any = "stopVpn: reason is " + reason
}
