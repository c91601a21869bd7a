package com.miderex.core.proxy

import android.content.Context
import com.miderex.core.BaseVpnService
import com.miderex.core.dns.Dns2Socks5Client
import com.miderex.core.dns.DnsOverSocks5
import com.miderex.core.dns.HostsFile
import com.miderex.core.model.DynamicConfig
import com.miderex.core.model.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The local DNS server tun2socks sends the tunnel's DNS to (localDnsAddress:localDnsPort): it
 * answers through the local SOCKS5 server, asking the remote DNS server behind the proxy.
 */
class LocalDnsServer(
    private val vpnService: BaseVpnService,
    private val context: Context,
    proxy: Proxy,
    getHost: (String, String) -> List<String>?,
    insertHost: (String, String, List<String>) -> Unit,
    logHost: (String) -> Unit
) : Startable {
    /**
     * Addresses and ports are read from DynamicConfig once, at construction. A later currentConfig
     * needs a new server.
     */
    private val client = Dns2Socks5Client(
        vpnService,
        context,
        { host -> withContext(Dispatchers.IO) { InetAddress.getAllByName(host) } },
        DnsOverSocks5(DynamicConfig.remoteDnsAddress, DynamicConfig.remoteDnsPort),
        InetSocketAddress(DynamicConfig.localSocks5Address, DynamicConfig.localSocks5Port),
        InetSocketAddress(DynamicConfig.localUSSocks5Address, DynamicConfig.localUSSocks5Port),
        HostsFile(),
        null,
        proxy,
        getHost,
        insertHost,
        logHost
    )

    /**
     * Blocks the calling thread until client.start returns.
     */
    override fun start() = runBlocking {
        client.start(InetSocketAddress(DynamicConfig.localDnsAddress, DynamicConfig.localDnsPort))
    }

    fun changeProxy(proxy: Proxy) = client.changeProxy(proxy)

    fun close(scope: CoroutineScope) = client.shutdown(scope)
}
