package com.miderex.core

/**
 * Builds a log line listing the apps using the VPN, separated by spaces.
 */
internal class VpnAppsLogMessage(private val apps: List<String>) : () -> String {
    override fun invoke(): String {
        return "using vpn apps is = ${apps.joinToString(" ")}"
    }
}
