/*
 * Applies a new per-app routing list to the service and, while connected, rebuilds the tunnel. The
 * apps go into either the proxied or the excluded list. A blocking coroutine then changes the VPN
 * settings and fills a shared reference with the new interface descriptor. Next the old tun2socks
 * server reference is dropped and a notification update is flagged. Finally, either the VPN stops
 * for lack of a descriptor or a tun2socks server starts on it under a guarded process pool.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

import app.vpn.coroutines.ChangeVpnSettingsCoroutine
import app.vpn.coroutines.TunnelProcessFailureCallback
import app.vpn.coroutines.Tun2SocksCallback

import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.proxy.Tun2SocksServer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking

internal class StartTunnelAction(
    internal val service: BaseVpnService,
    private val proxyApps: Boolean,
    private val apps: ArrayList<String>?
) : () -> Unit {
    override fun invoke() {
        // Both lists are cleared first so the previous mode's apps never carry over; a null apps
        // leaves both empty.
        service.notProxyAppsList.clear()
        service.proxyAppsList.clear()
        if (proxyApps) apps?.let(service.proxyAppsList::addAll)
        else apps?.let(service.notProxyAppsList::addAll)
        // only rebuild the tunnel while connected
        if (service.state != BaseVpnService.RUNNING_STATE_CONNECTED) return
        val vpnInterfaceRef = Ref.ObjectRef<ParcelFileDescriptor?>()
        vpnInterfaceRef.apply { element = null }
        // NonCancellable lets the settings change finish even if cancelled, and runBlocking holds
        // this thread until it does.
        runBlocking(service.bgDispatchers + NonCancellable) {
            ChangeVpnSettingsCoroutine(this@StartTunnelAction, vpnInterfaceRef).run(this)
        }
        service.apply {
            tun2socksServer = null
            needUpdateNotification = true
        }
        // No interface came back, so the VPN is stopped for want of a descriptor.
        if (vpnInterfaceRef.element == null) {
            service.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_FD)
        } else {
            // The pool is created only when absent and is otherwise reused across rebuilds.
            if (service.processPool == null) service.processPool = GuardedProcessPool(TunnelProcessFailureCallback(this, null))
            if (service.tun2socksServer == null) {
                val newTun2SocksServer = Tun2SocksServer(
                    service,
                    service.processPool!!,
                    vpnInterfaceRef.element!!,
                    Tun2SocksCallback(this)
                )
                newTun2SocksServer.start()
                service.tun2socksServer = newTun2SocksServer
            }
        }
    }
}
