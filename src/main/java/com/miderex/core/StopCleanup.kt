/*
 * Tears down a running VPN in a fixed order. It posts a stopping notification asynchronously,
 * reports the disconnecting state, takes a traffic report, blocks on the stop coroutine, and then
 * drops every server and helper reference. Afterwards it logs the elapsed stop time, reports the
 * stopped state, passes the report, proxy and reason to the service, and clears the ad DNS state.
 */
package com.miderex.core

import com.miderex.core.dns.AdDomainManager
import com.miderex.core.util.NoLog
import app.vpn.coroutines.NotifyStoppingCoroutine
import app.vpn.coroutines.StopTimingLog
import app.vpn.coroutines.StopVpnCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class StopCleanup(
        internal val service: BaseVpnService,
        private val reason: Int
) : () -> Any {
    override fun invoke(): Any {
        GlobalScope.launch(service.notificationDispatchers) { NotifyStoppingCoroutine(this@StopCleanup).run() }
        service.onRunningStateUpdate(BaseVpnService.RUNNING_STATE_DISCONNECTING)
        // The report is taken before the monitor is cleared below, and it is null when no monitor
        // exists.
        val report = service.trafficMonitor?.reportTraffic()
        val startTime = System.currentTimeMillis()
        runBlocking(service.bgDispatchers) { StopVpnCoroutine(this@StopCleanup).run(this) }
        service.tun2socksServer = null
        service.dnsServer = null
        service.protectWorker = null
        service.tcpServer = null
        service.trafficMonitor = null
        service.processPool = null
        service.dnsGuard = null
        service.aclDispatcher = null
        NoLog.e(BaseVpnService.TAG, StopTimingLog(startTime))
        service.onRunningStateUpdate(BaseVpnService.RUNNING_STATE_STOPPED)
        service.onConnectionFinished(report, service.currentProxy, service.requestTime(), reason)
        AdDomainManager.INSTANCE.clear()
        return Unit
    }

}
