/*
 * Supplies the fixed message for a successful VPN service start.
 */
package com.miderex.sdk

object StartVpnSuccessLog : () -> String {
    override fun invoke(): String = "start vpn service success"
}
