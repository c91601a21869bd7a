/*
 * Runs an Android VPN service: it builds a tunnel with the platform Builder, then starts local
 * DNS, TCP and tun2socks servers and helper workers that carry tunnel traffic through the chosen
 * proxy. onStartCommand turns accepted intents into Messages for one HandlerThread, and onRevoke
 * does the same for a system revoke. That thread's handler checks the running state again and
 * calls the connect, stop, settings or replace work. Connect, stop and settings changes run one at
 * a time through atomicActionThreadAction. State changes, traffic, hosts and QoS results go to
 * registered remote callbacks on one single-thread dispatcher, and subclasses supply
 * notifications, app lists, host storage and the configure intent.
 */
package com.miderex.core

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.annotation.Keep
import com.miderex.core.analyse.Traffic
import com.miderex.core.dns.AdDomainManager
import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.dns.CustomDnsList
import com.miderex.core.dns.DomainManager
import com.miderex.core.dns.WhiteList
import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.model.DynamicConfig
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.model.RealTimeTrafficLog
import com.miderex.core.proxy.LocalDnsServer
import com.miderex.core.proxy.LocalPingServer
import com.miderex.core.proxy.LocalProxyQosServer
import com.miderex.core.proxy.LocalTcpServer
import com.miderex.core.proxy.LocalUSTcpServer
import com.miderex.core.proxy.LocalUdpServer
import com.miderex.core.proxy.MyPacketDispatcher
import com.miderex.core.proxy.ProtectWorker
import com.miderex.core.proxy.QosGuard
import com.miderex.core.proxy.TrafficMonitor
import com.miderex.core.proxy.Tun2SocksServer
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.util.Random
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * class manage vpn service
 */
abstract class BaseVpnService : VpnService() {
    /**
     * The tunnel descriptor from the latest successful establish. It is closed and nulled on stop
     * and in onDestroy. establishVpn returns it unchanged when a build fails, so after a failed
     * rebuild it still holds the running tunnel.
     */
    internal var tunfd: ParcelFileDescriptor? = null

    /**
     * Created in onCreate. Every message from onStartCommand and onRevoke is handled in arrival
     * order on this one thread. Both stay null before onCreate, and the senders dereference the
     * handler with !!.
     */
    private var vpnThread: HandlerThread? = null
    private var vpnHandler: Handler? = null

    /**
     * Set from the bind extra, from each connect message and from notification-change messages.
     */
    var enableNotification = true
    /**
     * Its negation is the default for showKeepAliveNotification's showAsDefault parameter. onBind
     * sets it from an extra.
     */
    var hasShownAllTimeNotification: Boolean = true

    /**
     * Built once in onCreate by getConfigureIntent. establishVpn and replaceOtherVpn pass it with
     * !!, so a null makes their builder setup throw. In establishVpn that marks the build as
     * failed.
     */
    internal var mConfigureIntent: PendingIntent? = null

    /**
     * The local servers are created lazily by startLocalServersIfPossible and are closed and
     * nulled together by stopVpnLocked.
     */
    internal var dnsServer: LocalDnsServer? = null
    internal var tcpServer: LocalTcpServer? = null
    private var udpServer: LocalUdpServer? = null
    internal var usTcpServer: LocalUSTcpServer? = null
    internal var tun2socksServer: Tun2SocksServer? = null

    /**
     * Created only when the package name contains a fixed substring. Its quality reports go
     * through updateProxyQuality.
     */
    internal var dnsGuard : QosGuard? =null
    /**
     * Always the first proxy of the last connect request. changeVpnSettings uses it to restart
     * tun2socks, and stop reports, requestProxyCountry and isPremiumServer read it.
     */
    internal var currentProxy: Proxy? = null

    /**
     * This class only reads and clears it, through canShowComingBackAds.
     */
    var canShowAds = false

    /**
     * Created only when useAclDispatch is true, and it shares processPool with the servers.
     */
    internal var aclDispatcher: MyPacketDispatcher? = null
    /**
     * When useAclDispatch is true, this is the second proxy of the request, or currentProxy if
     * only one was sent; otherwise it is null. It feeds LocalUSTcpServer.
     */
    private var aclDispatcherProxy: Proxy? = null
    internal var trafficMonitor: TrafficMonitor? = null
    internal var protectWorker: ProtectWorker? = null
    internal var processPool: GuardedProcessPool? = null


    /**
     * The log config from the last connect message. It is passed unchanged with every realtime
     * traffic callback.
     */
    private var realTimeTrafficLog: RealTimeTrafficLog? = null

    /**
     * A single permit, so only one connect, stop or settings action runs at any time.
     */
    private val coroutineActionThreadLock = Semaphore(1)
    /**
     * Every callback broadcast and every write to state runs on this one thread. That keeps
     * beginBroadcast/finishBroadcast pairs from overlapping and keeps deadCallbacks on one thread.
     */
    private val single = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Runs replaceOtherVpn's work off the handler thread.
     */
    internal val bgDispatchers = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * atomicActionThreadAction runs its blocking body on this executor's only thread.
     */
    private val actionDispatchers = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * All show*Notification calls are launched here, so they run one after another and never on
     * the caller's thread.
     */
    internal val notificationDispatchers = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * The start time of the last successful connect, or of construction if none yet. requestTime
     * subtracts it from now, while getUseVpnTime returns the raw timestamp.
     */
    private var vpnConsumedTime:
            AtomicLong = AtomicLong(System.currentTimeMillis())

    /**
     * Returned from onBind only for the service's own bind action.
     */
    private var mBinder: Binder = IToyVpnServiceInterfaceImpl()
    /**
     * onDestroy replaces it with an empty list, so broadcasts after that reach no one.
     */
    private var callbacks: RemoteCallbackList<IVpnServiceInterfaceCallback> = RemoteCallbackList()

    /**
     * Both are filled from a connect intent and replaced one at a time by changeVpnSettings.
     * establishVpn reads them: a non-empty proxyAppsList selects allow-list mode, and otherwise
     * notProxyAppsList feeds the disallowed list.
     */
    internal var notProxyAppsList: ConcurrentSkipListSet<String> = ConcurrentSkipListSet()
    internal var proxyAppsList: ConcurrentSkipListSet<String> = ConcurrentSkipListSet()

    /**
     * Written only inside onRunningStateUpdate's coroutine. A read right after calling
     * onRunningStateUpdate can therefore still see the old value.
     */
    var state = RUNNING_STATE_STOPPED
    /**
     * isOneShot returns true on its first call only.
     */
    internal var oneShot: Boolean = true

    // reading the flag resets it
    var needUpdateNotification = false
        get() {
            // For example, after it is set to true, the first read returns true and every later
            // read returns false until it is set again.
            val value = field
            field = false
            return value
        }

    /**
     * In this class these hooks are only called from coroutines on notificationDispatchers.
     */
    abstract fun showNotification(intent: PendingIntent?)
    abstract fun showConnectingNotification(intent: PendingIntent?)
    abstract fun showStoppingNotification(intent: PendingIntent?)
    abstract fun showAllTimeNotification(intent: PendingIntent?)
    /**
     * When showAsDefault is not passed, it is true only while hasShownAllTimeNotification is
     * false.
     */
    abstract fun showKeepAliveNotification(intent: PendingIntent?,title: String, showAsDefault: Boolean = !hasShownAllTimeNotification)

    /**
     * Filled during a broadcast with callbacks that threw DeadObjectException. It is drained by
     * safeRemoteCallbacks on the same single thread.
     */
    private var deadCallbacks = ArrayList<IVpnServiceInterfaceCallback>()

    /**
     * Serialises connect, stop, settings and restart work on one executor thread behind a
     * one-permit semaphore. The caller blocks until the action finishes; the permit is released
     * even when action() throws.
     */
    private fun atomicActionThreadAction(action: () -> Unit) {
        runBlocking(actionDispatchers) {
            // Calling this again from inside action would wait for the executor thread and the
            // permit that this call already holds. Nested work must therefore call the inner
            // function directly, as handleConnection does with stopVpnLocked.
            coroutineActionThreadLock.acquire()
            try {
                action()
            } finally {
                // safeRelease releases only while no permits are free, so the count never rises
                // above one.
                safeRelease(coroutineActionThreadLock)
            }
        }
    }

    /**
     * The handler calls this only while the state is connected. Only the named list is replaced
     * and the other one keeps its content. For example, true with [a, b] gives proxyAppsList {a,
     * b} and leaves notProxyAppsList as it was.
     */
    private fun changeVpnSettings(list: ArrayList<String>?,
                                  usingAppsIsValid: Boolean) {
        atomicActionThreadAction {
            if (usingAppsIsValid) {
                proxyAppsList = ConcurrentSkipListSet(list.orEmpty())
            } else {
                notProxyAppsList = ConcurrentSkipListSet(list.orEmpty())
            }
            // The tunnel is built again with the new app rules; a new one goes to a new tun2socks
            // and the old one is closed. A failed build keeps the running tunnel.
            val old = tunfd
            // establish can also yield null, for example when the app is not prepared. The elvis
            // then puts the old descriptor back, and the identity check below sees no change.
            tunfd = runBlocking { establishVpn().await() } ?: old
            if (tunfd !== old) {
                // tun2socks must be closed and nulled first, because startLocalServersIfPossible
                // only creates servers whose field is null. The DNS server only has its proxy
                // changed, and the other servers keep running.
                runBlocking { tun2socksServer?.close(this) }
                tun2socksServer = null
                // This requires a prior connect, since currentProxy is dereferenced with !!.
                startLocalServersIfPossible(listOf(currentProxy!!))
                // The old descriptor is closed only after the new tun2socks has been started on
                // the new one.
                old?.close()
            }
        }
    }

    /**
     * Runs on the IO dispatcher and also assigns tunfd as a side effect. prepare returning null
     * means the VPN permission is already granted. Callers await the Deferred while they hold the
     * action permit.
     */
    fun establishVpn(): Deferred<ParcelFileDescriptor?> = GlobalScope.async(Dispatchers.IO) {
        val prepareIntent = VpnService.prepare(this@BaseVpnService)
        var success = prepareIntent == null
        val builder = Builder()

        try {
            // Allow-list mode applies only when proxyAppsList is non-empty. If getWhiteListApps
            // returns null, allowApps becomes null and the builder falls back to disallow mode
            // below.
            val allowApps = if (proxyAppsList.isNotEmpty()) {
                this@BaseVpnService.getWhiteListApps()?.plus(proxyAppsList)?.distinct()
            } else {
                emptyList()
            }

            // This is null when getBlackListApps returns null, and then no app is disallowed.
            val disAllowApps = this@BaseVpnService.getBlackListApps()?.plus(notProxyAppsList)
                    ?.distinct()

            NoLog.e(TAG) { "disallowed apps $disAllowApps, allowed apps $allowApps" }

            builder.setSession(getSECSSION())
                    .setMtu(Constants.CONFIG_VPN_MTU)
                    .addDnsServer(DynamicConfig.vpnDnsAddress)
                    .setConfigureIntent(mConfigureIntent!!)
                    .addAddress(DynamicConfig.vpnNormalAddress, 30)
                    .addRoute("0.0.0.0", 0)

            // The service's own package is always added in allow-list mode. Each name is added
            // separately, so a package that is not installed throws and is skipped without
            // dropping the rest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!allowApps.isNullOrEmpty()) {// white list mode enabled
                    NoLog.e(TAG) { "apps using vpn $allowApps" }
                    (allowApps + this@BaseVpnService.packageName).toSet().forEach {
                        try {
                            NoLog.e(TAG) { "app using vpn $it" }
                            builder.addAllowedApplication(it)
                        } catch (e: Exception) {
                            NoLog.e(TAG) { "allowed app not found" }
                        }
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Disallowed apps are added only when no allow list is in use. The platform
                // Builder refuses to mix allowed and disallowed applications.
                if (allowApps.isNullOrEmpty()) {// black list mode
                    NoLog.e(TAG) { "apps not using vpn $disAllowApps" }
                    disAllowApps?.toSet()?.forEach {
                        try {
                            builder.addDisallowedApplication(it)
                        } catch (e: Exception) {
                            NoLog.e(TAG) { "disallowed app not found" }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            NoLog.e(TAG, e)
            // Any exception in the setup above, including a null configure intent, skips
            // establishing completely.
            success = false
        }
        NoLog.e(TAG) { "prepare intent $prepareIntent" }

        if (!success) {
            // On failure this returns the current tunnel, which is either the running one or null.
            return@async tunfd
        } else {
            var tryCount = 0
            // The post-increment test passes for tryCount 0, 1, 2 and 3, so there are four
            // attempts with a one second pause after each exception. A null result from establish
            // counts as done and ends the loop.
            while (tryCount++ <= 3) {
                try {
                    tunfd = builder.establish()
                    break
                } catch (e: Exception) {
                    NoLog.e(TAG, e)
                    delay(1000)
                }
            }
            return@async tunfd
        }
    }

    /**
     * A null list throws at proxies!! and an empty list throws at proxies[0]. Both exceptions
     * leave the action and are caught by the handler.
     */
    private fun handleConnection(proxies: List<Proxy>?) =
            atomicActionThreadAction {
                onRunningStateUpdate(RUNNING_STATE_CONNECTING)
                // Builds a log-only text such as "2,1,p0,p1". The count "2" comes first, then the
                // selected index, then each proxy; modelItemSize is the length of the count's
                // digits, which marks where the index goes.
                var proxiesText = "" + proxies!!.size
                val modelItemSize = proxiesText.length
                NoLog.e(TAG) { "proxies $proxiesText" }
                var selectIndex = 0
                for (i in 0 until proxies.size) {
                    // The last selected proxy wins, and the index stays 0 when none is marked.
                    if (proxies[i].isSelected) selectIndex = i
                    proxiesText += ","
                    proxiesText += proxies[i].toString()
                }
                proxiesText = "${proxiesText.substring(0, modelItemSize)},$selectIndex${proxiesText.substring(modelItemSize)}"
                NoLog.e(TAG) { "connection proxies $proxiesText" }
                // The tunnel always uses the first proxy, whatever selectIndex says.
                currentProxy = proxies[0]
                aclDispatcherProxy = if (useAclDispatch) proxies.getOrNull(1) ?: currentProxy else null
                //within this thread
                val fd = runBlocking {
                    return@runBlocking establishVpn().await()
                }
                NoLog.e(TAG) { "established fd $fd" }
                if (fd == null) {
                    // Nothing was started, so the service is back at rest for the next request.
                    onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                    onRunningStateUpdate(RUNNING_STATE_STOPPED)
                    return@atomicActionThreadAction
                } else {
                    try {
                        runBlocking(Dispatchers.IO) {
                            // Leftover helper processes are killed before new ones are spawned. A
                            // failed kill is only logged.
                            if (!killAllOldProcess()) {
                                NoLog.e(TAG) { "clear old process failed" }
                            }
                        }
                        // On a reconnect after a failure, any server left non-null is reused
                        // rather than rebuilt.
                        startLocalServersIfPossible(proxies)

                        // The connection timer restarts only after the servers are up.
                        vpnConsumedTime.getAndSet(System.currentTimeMillis())

                        GlobalScope.launch(notificationDispatchers) {
                            showNotification(mConfigureIntent)
                        }

                        onRunningStateUpdate(RUNNING_STATE_CONNECTED)
                    } catch (e: Exception) {
                        NoLog.e(TAG, { "handleConnection failed" }, e)
                        onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                        // This action already holds the permit, so the stop runs in place.
                        stopVpnLocked(STOP_REASON_ESTABLISH_ERROR)
                    }
                }
            }

    @Throws(NoSuchMethodException::class)
    private fun startLocalServersIfPossible(list: List<Proxy>) {
        // One pool per connection. When any guarded process exits, it triggers stopVpn, which
        // waits for the action permit.
        if (processPool == null) {
            processPool = GuardedProcessPool {
                NoLog.e(TAG, { "guarded process exited" }, it)
                stopVpn(STOP_REASON_ESTABLISH_ERROR_GUARD)
            }
        }
        if (useAclDispatch && aclDispatcher == null) {
            aclDispatcher = MyPacketDispatcher(this, this, processPool).apply { start() }
        }
        if (trafficMonitor == null) {
            trafficMonitor = TrafficMonitor(this, this).apply { start() }
        }
        if (protectWorker == null) {
            protectWorker = ProtectWorker(this, this).apply { start() }
        }
        // A local copy allows a smart cast. An existing DNS server is redirected to the new first
        // proxy instead of being rebuilt.
        val dnsServer = this.dnsServer
        if (dnsServer == null) {
            // The function references let the DNS server use the subclass's host store and
            // broadcast looked-up hosts.
            this.dnsServer = LocalDnsServer(this, this, list[0],
                    ::getHost, ::insertHost, ::logHost).apply { start() }
        } else {
            dnsServer.changeProxy(list[0])
        }
        if (tcpServer == null) {
            tcpServer = LocalTcpServer(this, processPool!!, list[0]).apply { start() }
        }
        if (useAclDispatch && usTcpServer == null) {
            usTcpServer = LocalUSTcpServer(this, processPool!!, aclDispatcherProxy!!).apply { start() }
        }
        if (tun2socksServer == null) {
            // tunfd must be set before this call. A tun2socks failure stops the VPN with its own
            // reason code.
            tun2socksServer = Tun2SocksServer(this, processPool!!, tunfd!!) {
                stopVpn(STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS)
            }.apply { start() }
        }
        if (dnsGuard == null) {
            // The guard starts only when the package name contains this substring. Its delay, loss
            // and fix flag go to showNeed2FixVPN.
            if (packageName.contains("lightsail.vpn.free.proxy.unblock")) {
                dnsGuard = QosGuard(this, list[0]).apply {
                    start { delay, loss, needFix ->
                        updateProxyQuality(delay, loss, needFix)
                    }
                }
            }
        }
    }

    /**
     * By default showNeed2FixVPN does nothing and returns false, so a subclass must override it to
     * react.
     */
    private fun updateProxyQuality(delay: Float, loss: Float, needFix: Boolean) {
        showNeed2FixVPN(delay, loss, needFix)
    }

    /**
     * Subclass cleanup. stopVpnLocked calls it first, before any server is closed.
     */
    abstract suspend fun closeResource()

    /**
     * Returns true only when it actually released. A null semaphore reads as -1 permits and
     * returns false, and one free permit also returns false without releasing.
     */
    private fun safeRelease(semaphore: Semaphore?) = try {
        val canRelease = (semaphore?.availablePermits ?: -1) == 0
        if (canRelease) {
            semaphore?.release()
        }
        canRelease
    } catch (e: Exception) {
        NoLog.e(TAG) { "release semaphore failed $e" }
        false
    }

    /**
     * Broadcast pattern used by every notifier here: the count is 0 if beginBroadcast throws, and
     * each callback is called in its own try. Callbacks that turn out dead are unregistered before
     * finishBroadcast.
     */
    open fun onQosGet(key: String, qos: List<ProxyQos>) {
        GlobalScope.launch(single) {
            var beginBroadcast = 0
            try {
                beginBroadcast = callbacks.beginBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
            for (i in 0 until beginBroadcast) {
                val broadcastItem = callbacks.getBroadcastItem(i)
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onQosResult(key, qos)
                    } catch (e: DeadObjectException) {
                        NoLog.e(TAG, e)
                        deadCallbacks.add(broadcastItem)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                    }
                }
            }
            safeRemoteCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    /**
     * Each request gets its own single-thread dispatcher, which is closed after all proxies are
     * tested in list order. A null list still reports an empty result to the callbacks.
     */
    private fun startQosTest(requestId: String?, list: List<Proxy>?) {
        NoLog.e(TAG) { "start qos test" }
        var qosList = emptyList<ProxyQos>()
        val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        GlobalScope.launch(dispatcher) {
            try {
                qosList = list.orEmpty().map { proxy ->
                    val result = try {
                        testDnsQos(proxy, null, dispatcher)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                        // A proxy whose test throws is reported with an error rate of 1, zero for
                        // the other values and status 0.
                        Pair(listOf(1.0f, 0.0f, 0.0f, 0.0f, 0.0f), null)
                    }
                    // Destructuring takes the first five values of the result list. The status
                    // float is truncated to an Int.
                    val (errorRate, dropRate, tcpFailRate, dnsPing, status) = result.first
                    ProxyQos(proxy.host, proxy.pass, proxy.port, proxy.method, proxy.cityId, proxy.vpsId,
                            proxy.abbreviation, errorRate, dropRate, tcpFailRate, dnsPing, status.toInt())
                }
            } finally {
                dispatcher.close()
            }
            onQosGet(requestId.orEmpty(), qosList)
        }
    }

    /**
     * Passed to LocalDnsServer as a function reference.
     */
    abstract fun getHost(host: String, ip: String): List<String>?

    fun logHost(host: String?) {
        GlobalScope.launch(single) {
            var beginBroadcast = 0
            try {
                beginBroadcast = callbacks.beginBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
            for (i in 0 until beginBroadcast) {
                val broadcastItem = callbacks.getBroadcastItem(i)
                if (broadcastItem != null) {
                    try {
                        broadcastItem.host(host)
                    } catch (e: DeadObjectException) {
                        NoLog.e(TAG, e)
                        deadCallbacks.add(broadcastItem)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                    }
                }
            }
            safeRemoteCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    abstract fun getPreloadAdsDomain(): List<String>

    abstract fun getNotUsingProxyApps(): List<String>?

    abstract fun insertHost(host: String, ip: String, hosts: List<String>)

    // kills leftover processes whose executable name is in names
    private fun killAllOldProcess(names: Set<String> = Constants.LIBS): Boolean {
        // Only entries of /proc with numeric names, meaning process ids, are scanned. A null
        // listing returns true, as if nothing needed killing.
        val files = File("/proc").listFiles(FileFilter { it.name.toIntOrNull() != null }) ?: return true
        var result = true
        for (process in files) {
            val cmdline = try {
                // A process that exits or cannot be read is skipped.
                FileInputStream(File(process, "cmdline")).bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                continue
            }
            // cmdline holds NUL-separated arguments, and the first is the executable path. For
            // example, "/a/b/tool\0-x" gives the name "tool", which is then matched against names.
            val executable = File(cmdline.split(Character.MIN_VALUE).first())
            NoLog.e(TAG) { "old process $executable" }
            if (names.contains(executable.name)) {
                try {
                    Os.kill(process.name.toInt(), OsConstants.SIGKILL)
                } catch (e: ErrnoException) {
                    // ESRCH means the process is already gone. It is not logged but still makes
                    // the result false.
                    if (e.errno != OsConstants.ESRCH) {
                        NoLog.e(TAG, e)
                    }
                    result = false
                }
            }
        }
        return result
    }

    /**
     * The new state is written on the single thread just before the broadcast. Two calls in a row
     * are therefore applied and delivered in call order, such as connect-fail followed by stopped.
     */
    open fun onRunningStateUpdate(running: Int) {
        GlobalScope.launch(single) {
            state = running
            var beginBroadcast = 0
            try {
                beginBroadcast = callbacks.beginBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
            for (i in 0 until beginBroadcast) {
                val broadcastItem = callbacks.getBroadcastItem(i)
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onRunningStateChange(running)
                    } catch (e: DeadObjectException) {
                        NoLog.e(TAG, e)
                        deadCallbacks.add(broadcastItem)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                    }
                }
            }
            safeRemoteCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    /**
     * Called from stopVpnLocked with the time connected as reason and the stop reason as type. The
     * callback receives type before reason.
     */
    internal fun onConnectionFinished(traffic: Traffic?,
                                      proxy: Proxy?, reason: Long, type: Int) {
        GlobalScope.launch(single) {
            var beginBroadcast = 0
            try {
                beginBroadcast = callbacks.beginBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
            for (i in 0 until beginBroadcast) {
                val broadcastItem = callbacks.getBroadcastItem(i)
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onConnectionClosed(traffic, proxy, type, reason)
                    } catch (e: DeadObjectException) {
                        NoLog.e(TAG, e)
                        deadCallbacks.add(broadcastItem)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                    }
                }
            }
            safeRemoteCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    /**
     * Unregisters every collected dead callback. Each entry is removed in finally, so one that
     * fails to unregister cannot loop forever.
     */
    private fun safeRemoteCallbacks() {
        //remove dead callbacks
        var pop = deadCallbacks.firstOrNull()
        while (pop != null) {
            try {
                callbacks.unregister(pop)
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            } finally {
                deadCallbacks.remove(pop)
                pop = deadCallbacks.firstOrNull()
            }
        }
    }

    /**
     * Establishes a bypassable tunnel and closes it at once. Establishing takes the system's one
     * active VPN slot away from any other app. The outcome is reported, and then stopped is always
     * reported.
     */
    private fun replaceOtherVpn() {
        GlobalScope.launch(bgDispatchers) {
            try {
                val builder = Builder()

                try {
                    builder.setSession("replace")
                            .setMtu(Constants.CONFIG_VPN_MTU)
                            .allowBypass()
                            .setConfigureIntent(mConfigureIntent!!)
                            .addAddress(DynamicConfig.vpnNormalAddress, 30)
                            .addRoute("0.0.0.0", 0)
                } catch (e: Exception) {
                    // A builder setup error is only printed, and establish is still attempted with
                    // whatever was set.
                    NoLog.printStackTrace(TAG, e)
                }
                val beginTime = System.currentTimeMillis()
                NoLog.e(TAG) { "replace other vpn start" }
                // A null descriptor, which establish returns when the app is not prepared, still
                // counts as success.
                val descriptor = builder.establish()
                withContext(Dispatchers.IO) {
                    descriptor?.close()
                }

                NoLog.e(TAG) { "replace other vpn end $descriptor ${System.currentTimeMillis() - beginTime}" }

                onRunningStateUpdate(RUNNING_STATE_REPLACE_SUCCESS)
            } catch (e: Exception) {
                NoLog.e(TAG, e)
                onRunningStateUpdate(RUNNING_STATE_REPLACE_FAIL)
            }

            onRunningStateUpdate(RUNNING_STATE_STOPPED)

            GlobalScope.launch(notificationDispatchers) {
                showConnectingNotification(mConfigureIntent)
            }
        }
    }

    /**
     * Rebuilds the tunnel under the action permit and drops the result. The only effect is
     * establishVpn's assignment to tunfd.
     */
    private fun restartVPN() {
        atomicActionThreadAction {
            runBlocking {
                establishVpn().await()
            }
        }
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
        callbacks = RemoteCallbackList<IVpnServiceInterfaceCallback>()
        // The tunnel is closed here, so the stop posted below finds tunfd already null.
        tunfd?.close()
        tunfd = null
        stopSelf()
        // The stop is queued behind pending handler messages. It calls stopVpnLocked directly,
        // bypassing the state check in handleMessage.
        vpnHandler?.post { stopVpn(STOP_REASON_SYSTEM_EXIT) }
        NoLog.e(TAG) { "onDestroy $this" }
    }

    override fun onRevoke() {
        super.onRevoke()
        NoLog.e(TAG) { "onRevoke $this" }
        // The handler acts on this only while the state is connected or stopped.
        val msg = Message.obtain()
        msg.what = VPN_STOPPING
        val b = Bundle()
        b.putInt("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", STOP_REASON_ANDROID_REVOKE)
        msg.data = b
        vpnHandler!!.sendMessage(msg)
    }

    override fun onBind(intent: Intent): IBinder? {
        val action = intent.action
        NoLog.e(TAG) { "onBind $action" }
        // The system's VPN bind action gets the platform binder. Only the service's own bind
        // action gets mBinder, after storing notification and host flags from the extras.
        return if ("android.net.VpnService" == action) {
            super.onBind(intent)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_BIND" == action) {
            enableNotification = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
            hasShownAllTimeNotification = intent.getBooleanExtra("com.miderex.core.KEY_DAEMON_NOTIFICATION", true)
            // These companion flags are shared by every instance in the process.
            useBypassHost = intent.getBooleanExtra("com.miderex.core.KEY_USING_BYPASS", false)
            useNewAdsServer = intent.getBooleanExtra("com.miderex.core.KEY_USING_NEW_ADS_SERVER", true)

            //show all time notification
            GlobalScope.launch(notificationDispatchers) {
                showAllTimeNotification(mConfigureIntent)
            }

            mBinder
        } else {
            null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NoLog.e(TAG) { "onStartCommand $intent" }
        // A null intent, as after a restart by the system, does nothing.
        if (intent == null) {
            return START_NOT_STICKY
        }
        val action = intent.action
        // Each branch checks state here, and the handler checks it again because the state may
        // change before the message runs.
        if ("com.miderex.core.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN" == action && state == RUNNING_STATE_STOPPED) {
            val msg = Message.obtain()
            msg.what = VPN_REPLACE_OTHER_VPN

            val b = Bundle()
            msg.data = b

            vpnHandler!!.sendMessage(msg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CONNECT" == action && (state == RUNNING_STATE_STOPPED
                        || state == RUNNING_STATE_CONNECT_FAIL)) {
            NoLog.e(TAG) { "onStartCommand  $this" }
            // A connect request replaces both app lists completely with what the intent carries.
            notProxyAppsList.clear()
            proxyAppsList.clear()
            intent.getStringArrayListExtra("com.miderex.core.KEY_NOT_PROXY_APPS")?.let(notProxyAppsList::addAll)
            intent.getStringArrayListExtra("com.miderex.core.KEY_PROXY_APPS")?.let(proxyAppsList::addAll)

            val proxyList = intent.getParcelableArrayListExtra<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
            val logConfig = intent.getParcelableExtra<RealTimeTrafficLog>(
                    "com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG")
            val enableNotification = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)

            val msg = Message.obtain()
            val b = Bundle()
            msg.what = VPN_ESTABLISHING
            b.putParcelableArrayList("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST", proxyList)
            b.putParcelable("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG", logConfig)
            b.putBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION", enableNotification)
            msg.data = b
            vpnHandler!!.sendMessage(msg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_DISCONNECT" == action && (state == RUNNING_STATE_CONNECTED
                        || state == RUNNING_STATE_STOPPED)) {
            NoLog.e(TAG) { "onStartCommand disconnect $this" }
            val msg = Message.obtain()
            msg.what = VPN_STOPPING
            val b = Bundle()
            val disconnectType = intent.getIntExtra("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", STOP_REASON_NORMAL)
            b.putInt("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", disconnectType)
            msg.data = b
            vpnHandler!!.sendMessage(msg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CHANGE_SERVER" == action && state == RUNNING_STATE_CONNECTED) {
            val msg = Message.obtain()
            val proxyList = intent.getParcelableArrayListExtra<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
            val b = Bundle()
            b.putParcelableArrayList("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST", proxyList)
            msg.data = b
            msg.what = VPN_CHANGING_SERVER
            vpnHandler!!.sendMessage(msg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS" == action && state == RUNNING_STATE_CONNECTED) {
            val msg = Message.obtain()
            val notUsingProxyApps = intent.getStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS")
            val usingProxyApps = intent.getStringArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_USING_PROXY_APPS")
            // A non-empty using list wins, and only that one list is forwarded. For example, using
            // [] with not-using [x] sends the not-using key with [x].
            val usingAppsIsValid = usingProxyApps?.isNotEmpty() ?: false
            val b = Bundle()
            b.putStringArrayList(if (usingAppsIsValid) {
                "com.miderex.core.KEY_BUNDLE_VPN_USING_PROXY_APPS"
            } else {
                "com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS"
            }, if (usingAppsIsValid) {
                usingProxyApps
            } else {
                notUsingProxyApps
            })
            msg.data = b
            msg.what = VPN_SETTING_CHANGE
            vpnHandler!!.sendMessage(msg)
        } else if ("com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS" == action) {
            val msg = Message.obtain()
            val enableNotification = intent.getBooleanExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", true)
            val b = Bundle()
            b.putBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION", enableNotification)
            msg.data = b
            msg.what = VPN_NOTIFICATION_CHANGE
            vpnHandler!!.sendMessage(msg)
        }
        // Runs for every non-null intent, including ones that matched no branch.
        GlobalScope.launch(notificationDispatchers) {
            showKeepAliveNotification(mConfigureIntent, "Tap to connect", true)
        }
        return START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Gives code reading Utils.context access to this service.
        Utils.context = this

        mConfigureIntent = getConfigureIntent()

        // The thread must be started before its looper can back the handler.
        vpnThread = HandlerThread("com.miderex.core.vpn.service.thread").apply { start() }
        vpnHandler = object : Handler(vpnThread!!.looper) {
            override fun handleMessage(msg: Message) {
                // The state is checked again on the handler thread, since onStartCommand's check
                // may be stale.
                if (msg.what == VPN_ESTABLISHING && (state == RUNNING_STATE_STOPPED
                                || state == RUNNING_STATE_CONNECT_FAIL)) {
                    NoLog.e(TAG) { "establishing vpn" }
                    val b = msg.data
                    val proxyList = b.getParcelableArrayList<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
                    realTimeTrafficLog = b.getParcelable("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG")
                    enableNotification = b.getBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION",
                            enableNotification)
                    try {
                        // handleConnection blocks this thread until the connect finishes, so later
                        // messages such as a disconnect wait behind it.
                        handleConnection(proxyList)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // What throws here (a request without proxies) has started nothing.
                        onRunningStateUpdate(RUNNING_STATE_CONNECT_FAIL)
                        onRunningStateUpdate(RUNNING_STATE_STOPPED)
                    }
                } else if (msg.what == VPN_STOPPING && (state == RUNNING_STATE_CONNECTED
                                || state == RUNNING_STATE_STOPPED)) {
                    val b = msg.data
                    val disconnectType = b.getInt("com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE", STOP_REASON_NORMAL)
                    NoLog.e(TAG) { "stop service $disconnectType" }
                    stopVpn(disconnectType)
                } else if (msg.what == VPN_CHANGING_SERVER && state == RUNNING_STATE_CONNECTED) {
                    NoLog.e(TAG) { "changing servers" }
                    val b = msg.data
                    b.getParcelableArrayList<Proxy>("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST")
                } else if (msg.what == VPN_SETTING_CHANGE && state == RUNNING_STATE_CONNECTED) {
                    val b = msg.data
                    val notUsingProxyApps = b.getStringArrayList("com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS")
                    val usingProxyApps = b.getStringArrayList("com.miderex.core.KEY_BUNDLE_VPN_USING_PROXY_APPS")
                    val usingAppIsValid = usingProxyApps.isNullOrEmpty().not()
                    NoLog.e(TAG) { "using proxy apps list $usingAppIsValid" }
                    changeVpnSettings(if (usingAppIsValid) usingProxyApps else notUsingProxyApps, usingAppIsValid)
                } else if (msg.what == VPN_REPLACE_OTHER_VPN && state == RUNNING_STATE_STOPPED) {
                    NoLog.e(TAG) { "replace other vpn" }
                    // Returns at once, because the replace work runs on bgDispatchers.
                    replaceOtherVpn()
                } else if (msg.what == VPN_NOTIFICATION_CHANGE) {
                    NoLog.e(TAG) { "notification setting changed" }
                    val b = msg.data
                    enableNotification = b.getBoolean("com.miderex.core.KEY_ENABLE_NOTIFICATION",
                            enableNotification)

                    GlobalScope.launch(notificationDispatchers) {
                        showAllTimeNotification(mConfigureIntent)
                    }
                }
            }
        }
    }

    /**
     * Callers include the handler, the process pool's and tun2socks's failure callbacks, and
     * onDestroy's posted stop. Each caller waits for any running action before stopping.
     */
    fun stopVpn(type: Int) {
        NoLog.e(TAG) { "stopVpn $type" }
        atomicActionThreadAction {
            stopVpnLocked(type)
        }
    }

    /**
     * Stops the servers, the processes and the tunnel, then reports the closed connection; the
     * caller holds the action permit.
     */
    private fun stopVpnLocked(type: Int) {
        onRunningStateUpdate(RUNNING_STATE_DISCONNECTING)
        GlobalScope.launch(notificationDispatchers) {
            showStoppingNotification(mConfigureIntent)
        }
        // The traffic report is taken before trafficMonitor is closed below.
        val report = trafficMonitor?.reportTraffic()
        runBlocking {
            // Closing starts with the subclass's resources, then the guard, tun2socks and DNS, and
            // ends with the worker threads and TCP servers.
            closeResource()
            dnsGuard?.close(this)
            tun2socksServer?.close(this)
            dnsServer?.close(this)
            processPool?.close(this)
            protectWorker?.close(this)
            trafficMonitor?.close(this)
            aclDispatcher?.close(this)
            tcpServer?.close()
            usTcpServer?.close()
        }
        // Every reference is cleared so the next connection builds fresh instances.
        tun2socksServer = null
        dnsServer = null
        tcpServer = null
        trafficMonitor = null
        protectWorker = null
        processPool = null
        usTcpServer = null
        aclDispatcher = null
        dnsGuard = null
        // The tunnel is closed only after the servers that use it are closed.
        try {
            tunfd?.close()
        } catch (e: Exception) {
            NoLog.e(TAG, e)
        }
        tunfd = null
        // Stopped is broadcast before the connection-finished event, and both run in this order on
        // the single thread.
        onRunningStateUpdate(RUNNING_STATE_STOPPED)
        // requestTime gives how long the connection lasted, measured from the last successful
        // connect.
        onConnectionFinished(report, currentProxy, requestTime(), type)
        AdDomainManager.INSTANCE.clear()
    }

    /**
     * Returns "?" when no proxy has been set yet.
     */
    fun requestProxyCountry(): String {
        return currentProxy?.abbreviation ?: "?"
    }

    abstract fun getWhiteListApps(): List<String>?
    abstract fun getBlackListApps(): List<String>?

    abstract fun getSECSSION(): String

    suspend fun testPing(proxy: Proxy?): Int {
        if (proxy == null) {
            // -1 means there is no proxy to ping.
            return -1
        }
        return LocalPingServer(this, proxy).ping()
    }

    suspend fun testDnsQos(proxy: Proxy?, monitor: ChannelMonitor?,
                           dispatcher: CoroutineDispatcher?): Pair<List<Float>, HashMap<String, String>?> {
        if (proxy == null) {
            // A null proxy gets fixed values: error, drop and TCP failure rates of 1, ping -1 and
            // status 2.
            return Pair(listOf(1.0f, 1.0f, 1.0f, -1.0f, 2.0f), null)
        }
        return LocalProxyQosServer(this, this, proxy, monitor, dispatcher).testQos()
    }

    open fun showNeed2FixVPN(delay: Float, loss: Float, needFix: Boolean): Boolean = false

    /**
     * Returns null whenever there is no trafficMonitor, which means before a connect or after a
     * stop.
     */
    fun requestTraffic(): Pair<Traffic, Boolean>? = trafficMonitor?.requestUpdate()

    /**
     * Sends traffic and the stored realTimeTrafficLog config to every callback, in the same
     * pattern as onQosGet.
     */
    private fun updateTrafficLog(traffic: Traffic?, time: Long, type: Int) {
        GlobalScope.launch(single) {
            var beginBroadcast = 0
            try {
                beginBroadcast = callbacks.beginBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
            for (i in 0 until beginBroadcast) {
                val broadcastItem = callbacks.getBroadcastItem(i)
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onRealtimeTrafficUpdate(traffic, realTimeTrafficLog, time, type)
                    } catch (e: DeadObjectException) {
                        NoLog.e(TAG, e)
                        deadCallbacks.add(broadcastItem)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                    }
                }
            }
            safeRemoteCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    /**
     * Sends traffic for the given proxy and the time connected to every callback.
     */
    private fun updateTraffic(traffic: Traffic?, proxy: Proxy?, time: Long) {
        GlobalScope.launch(single) {
            var beginBroadcast = 0
            try {
                beginBroadcast = callbacks.beginBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
            for (i in 0 until beginBroadcast) {
                val broadcastItem = callbacks.getBroadcastItem(i)
                if (broadcastItem != null) {
                    try {
                        broadcastItem.onTrafficUpdate(traffic, proxy, time)
                    } catch (e: DeadObjectException) {
                        NoLog.e(TAG, e)
                        deadCallbacks.add(broadcastItem)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                    }
                }
            }
            safeRemoteCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    /**
     * For example, connecting at 10000 ms and calling at 70000 ms gives 60000.
     */
    fun requestTime() = System.currentTimeMillis() - vpnConsumedTime.get()

    /**
     * Traffic may be null when no monitor is running, and it is still broadcast.
     */
    fun requestOtherPageUpdate() {
        val requestTraffic = requestTraffic()
        updateTraffic(requestTraffic?.first, currentProxy, requestTime())
    }

    fun isPremiumServer() = currentProxy?.isPremium ?: false

    fun updateRealtimeTrafficLog(type: Int) {
        val requestTraffic = requestTraffic()
        updateTrafficLog(requestTraffic?.first, requestTime(), type)
    }

    /**
     * Forwards a source label to every callback's logCount.
     */
    fun logCount(source: String) {
        GlobalScope.launch(single) {
            var beginBroadcast = 0
            try {
                beginBroadcast = callbacks.beginBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
            for (i in 0 until beginBroadcast) {
                val broadcastItem = callbacks.getBroadcastItem(i)
                if (broadcastItem != null) {
                    try {
                        broadcastItem.logCount(source)
                    } catch (e: DeadObjectException) {
                        NoLog.e(TAG, e)
                        deadCallbacks.add(broadcastItem)
                    } catch (e: Exception) {
                        NoLog.e(TAG, e)
                    }
                }
            }
            safeRemoteCallbacks()
            try {
                callbacks.finishBroadcast()
            } catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    abstract fun getConfigureIntent(): PendingIntent?

    @Keep
    companion object {
        // Running states delivered to onRunningStateChange and returned by getRunningState.
        @JvmField
        val RUNNING_STATE_STOPPED = 0
        @JvmField
        val RUNNING_STATE_CONNECTING = 1
        @JvmField
        val RUNNING_STATE_CONNECTED = 2
        @JvmField
        val RUNNING_STATE_DISCONNECTING = 3
        @JvmField
        val RUNNING_STATE_CONNECT_FAIL = 4
        @JvmField
        val RUNNING_STATE_REPLACE_SUCCESS = 5
        @JvmField
        val RUNNING_STATE_REPLACE_FAIL = 6

        // Stop reason codes passed to stopVpn and forwarded as the connection-finished type.
        @JvmField
        val STOP_REASON_NORMAL = 1
        @JvmField
        val STOP_REASON_CHANGE_SERVER = 2
        @JvmField
        val STOP_REASON_ESTABLISH_ERROR = 3
        @JvmField
        val STOP_REASON_ANDROID_REVOKE = 4
        @JvmField
        val STOP_REASON_CONNECTION_ABORT = 5
        @JvmField
        val STOP_REASON_SYSTEM_EXIT = 6
        @JvmField
        val STOP_REASON_CHECK_CONNECTION_FAIL = 7
        @JvmField
        val STOP_REASON_REPLACE_OTHER_VPN_FAIL = 8
        @JvmField
        val STOP_REASON_PERMISSION_FAIL = 11
        @JvmField
        val STOP_REASON_BIND_SERVICE_ERROR = 10
        @JvmField
        val STOP_REASON_INSTALL_ON_SDCARD = 12
        @JvmField
        val STOP_REASON_MAIN_PROCESS_EXIT = 13
        @JvmField
        val STOP_REASON_ESTABLISH_ERROR_FD = 31
        @JvmField
        val STOP_REASON_ESTABLISH_ERROR_GUARD = 32
        @JvmField
        val STOP_REASON_ESTABLISH_ERROR_TUN2SOCKS = 33


        // Process-wide switches. onBind sets useBypassHost and useNewAdsServer, while
        // useAclDispatch is only read in this class.
        var useAclDispatch = false
        var useBypassHost = false
        var useNewAdsServer = true

        var TAG = "BaseVpnService"

        // Chosen once when the companion is initialised: nextInt(200) yields 0..199, so the id
        // lies in 1000..1199.
        val ONGOING_NOTIFICATION_ID = Random().nextInt(200) + 1000

        // Message codes for vpnHandler. handleMessage ignores any other code.
        const val VPN_ESTABLISHING = 1
        const val VPN_STOPPING = 2
        const val VPN_CHANGING_SERVER = 3
        const val VPN_SETTING_CHANGE = 4
        const val VPN_REPLACE_OTHER_VPN = 5
        const val VPN_NOTIFICATION_CHANGE = 6
    }

    /**
     * The binder interface for bound clients. Its methods run on binder threads, not on the
     * handler thread.
     */
    inner class IToyVpnServiceInterfaceImpl : IVpnServiceInterface.Stub() {

        override fun getQos(requestId: String?, list: MutableList<Proxy>?) {
            // Returns at once. The results arrive later through onQosResult with the same request
            // id.
            startQosTest(requestId, list)
        }

        override fun canShowComingBackAds(): Boolean {
            // Reading consumes the flag: it returns the current value and leaves false behind.
            val x = canShowAds
            canShowAds = false
            return x
        }

        override fun addDnsForHost(host: String?, listIp: List<String>?) {
            // Only a non-null host with a non-empty address list is added.
            if (host != null && listIp != null && listIp.isNotEmpty()) {
                CustomDnsList.getInstance().addDnsForHost(host, listIp)
            }
        }

        override fun addHostToLocalResolve(host: String?) {
            if (host != null) {
                CustomDnsList.getInstance().addLocalDnsHost(host)
            }
        }

        override fun bypassHosts(hosts: List<String>?): Boolean {
            // Each host goes into WhiteList, and its known domain entries are moved to the
            // waiting-to-bypass set. A send with true happens only if at least one move succeeded.
            // The method always returns true.
            hosts?.let {
                var addWaiting2Bypass = false
                hosts.forEach {
                    WhiteList.getInstance().add(it)
                    val list = DomainManager.get(
                            it)
                    if (list.isNullOrEmpty()) {
                        NoLog.e(TAG) { "no dns record for $it" }
                    }
                    list.forEach {
                        val moveDomainName2Waiting2Bypass = DomainManager.moveDomainName2Waiting2Bypass(
                                it)
                        if (moveDomainName2Waiting2Bypass) {
                            addWaiting2Bypass = moveDomainName2Waiting2Bypass
                        }
                    }
                }
                if (addWaiting2Bypass) {
                    DomainManager.try2SendDomain2Local(true)
                }
            }
            return true
        }

        override fun removeBypassHosts(hosts: List<String>?): Boolean {
            hosts?.forEach {
                WhiteList.getInstance().remove(it)
            }
            return true
        }

        override fun bypassHost(host: String?): Boolean {
            // Same steps as bypassHosts for one host, but the send uses try2SendDomain2Local
            // without the true argument.
            var addWaiting2Bypass = false
            host?.let {
                WhiteList.getInstance().add(host)
                val list = DomainManager.get(host)
                if (list.isNullOrEmpty()) {
                    NoLog.e(TAG) { "no dns record for $host $addWaiting2Bypass" }
                }
                list.forEach {
                    val moveDomainName2Waiting2Bypass = DomainManager.moveDomainName2Waiting2Bypass(
                            it)
                    if (moveDomainName2Waiting2Bypass) {
                        addWaiting2Bypass = moveDomainName2Waiting2Bypass
                    }
                }
                if (addWaiting2Bypass) {
                    DomainManager.try2SendDomain2Local()
                }
            }
            return true
        }

        override fun removeBypassHost(host: String?): Boolean {
            host?.let {
                WhiteList.getInstance().remove(host)
            }
            return true
        }

        override fun removeAllBypassHosts(): Boolean {
            // Clears the white list, then moves bypassed domains to removal, sets sequential
            // removal mode and sends.
            WhiteList.getInstance().clear()
            DomainManager.moveBypassed2Waiting2Remove()
            DomainManager.removeMode = DomainManager.REMOVE_MODE_SEQUENTLY
            NoLog.e("bypassHost") { "remove all bypass hosts" }
            DomainManager.try2SendDomain2Local(true)
            return true
        }

        override fun unregister(callback: IVpnServiceInterfaceCallback?) {
            // Clients must unregister themselves. Otherwise removal happens only after a
            // DeadObjectException during a broadcast.
            callbacks.unregister(callback)
        }

        override fun getUseVpnTime(): Long {
            // Returns the connect timestamp, not a duration, unlike requestTime.
            return vpnConsumedTime.get()
        }

        override fun getRunningState(): Int {
            return state
        }

        override fun isOneShot(): Boolean {
            // True for the first caller only.
            val x = oneShot
            oneShot = false
            return x
        }

        override fun getPing(proxy: Proxy?): Int {
            // Blocks the binder thread until the ping finishes, and returns -1 for a null proxy.
            return runBlocking {
                return@runBlocking testPing(proxy)
            }
        }

        override fun getLocalSocks5ServerPort(): Int {
            // The local endpoint getters read DynamicConfig directly on each call.
            return DynamicConfig.localSocks5Port
        }

        override fun register(callback: IVpnServiceInterfaceCallback?) {
            callbacks.register(callback)
        }

        override fun getLocalSocks5ServerHost(): String {
            return DynamicConfig.localSocks5Address
        }

        override fun getLocalDnsServerHost(): String {
            return DynamicConfig.localDnsAddress
        }

        override fun getLocalDnsServerPort(): Int {
            return DynamicConfig.localDnsPort
        }
    }

}
