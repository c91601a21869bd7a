/*
 * Builds a log line naming the given app as using the VPN.
 */
package com.miderex.core

internal class AppUsingVpnMessage(private val app: String) : () -> Any {
    override fun invoke(): Any {
        return "this app $app is using vpn"
    }
}
