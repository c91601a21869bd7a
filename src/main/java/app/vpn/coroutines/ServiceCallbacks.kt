package app.vpn.coroutines

import com.miderex.core.BaseVpnService
import com.miderex.core.StartServersRunnable
import com.miderex.core.StartTunnelAction
import com.miderex.core.StopCleanup
import com.miderex.core.util.NoLog

/** The DNS server's host lookup: the service's cached addresses of a host. */
internal class DnsResolveCallback(private val service: BaseVpnService) : (String, String) -> List<String>? {
    /**
     * This only forwards to the service. The DNS side gets whatever list, or null, getHost
     * returns.
     */
    override fun invoke(host: String, ip: String) = service.getHost(host, ip)
}

/** The DNS server's host store: keeps a host's addresses with the service. */
internal class DnsHostStoreCallback(private val service: BaseVpnService) : (String, String, List<String>) -> Unit {
    override fun invoke(host: String, ip: String, hosts: List<String>) = service.insertHost(host, ip, hosts)
}

/** The DNS server's host log: reports an asked host to the service's clients. */
internal class DnsHostLogCallback(private val service: BaseVpnService) : (String) -> Unit {
    override fun invoke(host: String) = service.logHost(host)
}

/** A guarded process failed for good: the VPN stops (reason 32). */
internal class ServersProcessFailureCallback(private val runnable: StartServersRunnable) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        NoLog.e(BaseVpnService.TAG, { "guarded process exited" }, e)
        runnable.service.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_GUARD)
    }
}

/** A guarded process failed for good: the VPN stops (reason 32). */
internal class TunnelProcessFailureCallback(private val action: StartTunnelAction, private val unused: Nothing?) : (Throwable) -> Unit {
    /**
     * Same as ServersProcessFailureCallback, but the service is reached through the tunnel action.
     */
    override fun invoke(e: Throwable) {
        NoLog.e(BaseVpnService.TAG, { "guarded process exited" }, e)
        action.service.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_GUARD)
    }
}

/** tun2socks did not get the tunnel: the VPN stops (reason 33). */
internal class Tun2SocksCallback private constructor(private val service: BaseVpnService) : () -> Unit {
    /**
     * Both constructors only take the service from their owner, so one class serves both start
     * paths.
     */
    constructor(runnable: StartServersRunnable) : this(runnable.service)

    constructor(action: StartTunnelAction) : this(action.service)

    override fun invoke() = service.stopVpn(BaseVpnService.STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS)
}

/** Shows the stopping notification. */
internal class NotifyStoppingCoroutine(private val cleanup: StopCleanup) {
    fun run() = cleanup.service.showStoppingNotification(cleanup.service.mConfigureIntent)
}

/** How long the stop took. */
internal class StopTimingLog(private val start: Long) : () -> Any {
    /**
     * start must be a System.currentTimeMillis value, or the difference means nothing.
     */
    override fun invoke(): Any = "stop vpn in ${System.currentTimeMillis() - start} ms"
}
