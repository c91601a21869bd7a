/*
 * Supplies the fixed message reporting a successful VPN start result.
 */
package com.miderex.sdk

object StartVpnResultSuccessLog : () -> String {
    override fun invoke(): String = "start vpn result is success"
}
