/*
 * Holds the local SOCKS5, DNS, tun and VPN addresses and ports together as one mutable value.
 */
package com.miderex.core.model

data class Config(
        var localSocks5Address: String,
        var localSocks5Port: Int,
        var localDnsAddress: String,
        var localDnsPort: Int,
        var tunAddress: String,
        var vpnNormalAddress: String,
        var vpnDnsAddress: String,
        var localUSSocks5Address: String,
        var localUSSocks5Port: Int
)
