/*
 * Builds a space-separated log line of apps not using the VPN; a null list prints null.
 */
package com.miderex.core

internal class NotVpnAppsLogMessage(private val apps: List<String>?) : () -> String {
    override fun invoke(): String {
        return "not using vpn apps is = ${apps?.joinToString(" ")}"
    }
}
