/*
 * Supplies the fixed message for a failed VPN service start.
 */
package com.miderex.sdk

object StartVpnFailLog : () -> String {
    override fun invoke(): String = "start vpn service fail"
}
