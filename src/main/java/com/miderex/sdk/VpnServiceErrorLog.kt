/*
 * Supplies the fixed message for an error while preparing the VPN service.
 */
package com.miderex.sdk

object VpnServiceErrorLog : () -> String {
    override fun invoke(): String = "error preparing vpn service!"
}
