/*
 * Restarts the VPN's servers on the calling thread. It blocks on a restart coroutine that may fill
 * in a tunnel descriptor, clears the old server references, and makes sure a guarded process pool
 * exists. With a descriptor, it starts a local DNS server when a current proxy exists, then a
 * tun2socks server over that descriptor, and stores both on the service.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor
import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.proxy.LocalDnsServer
import com.miderex.core.proxy.Tun2SocksServer
import app.vpn.coroutines.DnsHostStoreCallback
import app.vpn.coroutines.DnsResolveCallback
import app.vpn.coroutines.DnsHostLogCallback
import app.vpn.coroutines.RestartVpnCoroutine
import app.vpn.coroutines.ServersProcessFailureCallback
import app.vpn.coroutines.Tun2SocksCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking

internal class StartServersRunnable(
        internal val service: BaseVpnService
) : () -> Any {
    override fun invoke() {
        val device: Ref.ObjectRef<ParcelFileDescriptor?> = Ref.ObjectRef()
        device.element = null
        // Blocks until the restart coroutine finishes, so device holds its descriptor before the
        // checks below.
        runBlocking(service.bgDispatchers) { RestartVpnCoroutine(this@StartServersRunnable, device).run(this) }
        // These are cleared here, so the null checks below pass and fresh servers are built.
        service.tun2socksServer = null
        service.dnsServer = null
        if (service.processPool == null) {
            service.processPool = GuardedProcessPool(ServersProcessFailureCallback(this))
        }
        // Without a descriptor nothing can be started, so the VPN stops for that reason.
        if (device.element == null) {
            service.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_FD)
            return
        }
        val proxy = service.currentProxy
        // No DNS server is started when there is no current proxy, but tun2socks still starts.
        if (service.dnsServer == null && proxy != null) {
            val successCallback = DnsResolveCallback(service)
            val errorCallback = DnsHostStoreCallback(service)
            val stopCallback = DnsHostLogCallback(service)
            service.dnsServer = LocalDnsServer(service, service, proxy,
                    successCallback, errorCallback, stopCallback).also {
                it.start()
            }
        }
        if (service.tun2socksServer == null) {
            // Both non-null assertions rely on the pool being set above and on the null descriptor
            // case having already returned.
            service.tun2socksServer = Tun2SocksServer(service, service.processPool!!, device.element!!, Tun2SocksCallback(this)).also {
                it.start()
            }
        }
    }
}
