/*
 * Tracks resolved host and IP pairs, moves each through bypass statuses, and signals a local
 * process by looking up a noise host while entries are pending. Hosts queued through
 * add2WaitingBypassDomainList are resolved one at a time on a single-thread dispatcher, over every
 * Wi-Fi, cellular or Ethernet network. Each address passes through addOrUpdate, which reports
 * whether a change needs sending. try2SendDomain2Local then loops while protectWorker is set, and
 * sendDomain2Local holds its caller until the chosen list drains. Both pick the waiting-to-bypass
 * list when the white list is non-empty, and the waiting-to-remove list otherwise.
 */
package com.miderex.core.dns

import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.miderex.core.Constants
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DomainManager {
    /**
     * The setter accepts only the two mode constants; any other value throws IllegalStateException
     * and leaves the field unchanged.
     */
    var removeMode: Int = 0
        get() = field
        set(value) {
        if (value == REMOVE_MODE_SEQUENTLY || value == REMOVE_MODE_ALL) field = value
        else throw IllegalStateException("no remove mode for $value")
    }
    const val REMOVE_MODE_SEQUENTLY = 0
    const val REMOVE_MODE_ALL = 1

    /**
     * Threshold for tryStopSendDomain2LocalJob: the send job is cancelled once at most this many
     * entries still wait.
     */
    const val ONE_TIME_COUNT = 10

    /**
     * 3000 ms, used before the first send pass and as the pause after each lookup.
     */
    const val SEND_TIME_INTERVAL = 3 * 1000L

    private var sendJob: Job? = null

    private var delayDelete: Job? = null

    /**
     * Copy-on-write lets the filters below iterate a snapshot while the resolver adds entries;
     * status changes mutate the shared DomainName objects in place.
     */
    private val domainList = CopyOnWriteArrayList<DomainName>()

    private var waitingLocalResolveJob: Job? = null
    /**
     * A sorted set collapses duplicate hosts, and pollFirst takes the alphabetically smallest
     * host, not the oldest.
     */
    private var waiting2LocalResolveList = ConcurrentSkipListSet<String>()
    /**
     * One thread serializes the resolver loop, the send job and the delayed wipe, so they never
     * run at the same moment.
     */
    private val hostDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    val protectWorker = AtomicBoolean(false)

    /**
     * Exact host match against any of that host's IP entries.
     */
    operator fun contains(name: String): Boolean {
        return domainList.any { it.host == name }
    }

    /**
     * Substring match, so get("b.com") also returns entries for "a.b.com" and "ab.com".
     */
    operator fun get(name: String): List<DomainName> {
        return domainList.filter {
            it.host.contains(name)
        }
    }

    fun isBypassing() = WhiteList.getInstance().size() > 0

    fun getWaitingRemoveDomainList(): List<DomainName> {
        return domainList.filter { it.status == DomainName.STATUS_WAITING_TO_REMOVE }
    }

    fun getWaitingBypassDomainList(): List<DomainName> {
        return domainList.filter { it.status == DomainName.STATUS_WAITING_TO_BYPASS }
    }

    /**
     * Returns true only for NOT_BYPASSED moving to WAITING_TO_BYPASS; WAITING_TO_REMOVE returns to
     * BYPASSED without a send, and null or other statuses change nothing.
     */
    fun moveDomainName2Waiting2Bypass(domain: DomainName?): Boolean {
        var needSend2Local = false
        domain?.let {
            if (it.status == DomainName.STATUS_NOT_BYPASSED) {
                it.status = DomainName.STATUS_WAITING_TO_BYPASS
                needSend2Local = true
            } else if (it.status == DomainName.STATUS_WAITING_TO_REMOVE) {
                it.status = DomainName.STATUS_BYPASSED
            }
        }
        return needSend2Local
    }

    /**
     * Bypassed entries are scheduled for removal, and entries still waiting to bypass fall back to
     * NOT_BYPASSED, so nothing stays queued for bypass.
     */
    fun moveBypassed2Waiting2Remove() {
        domainList.filter { it.status == DomainName.STATUS_BYPASSED }.forEach {
            it.status = DomainName.STATUS_WAITING_TO_REMOVE
        }
        domainList.filter { it.status == DomainName.STATUS_WAITING_TO_BYPASS }.forEach {
            it.status = DomainName.STATUS_NOT_BYPASSED
        }
    }

    fun add2WaitingBypassDomainList(host: String, localResolver: suspend (String) -> Array<InetAddress>) {
        waiting2LocalResolveList.add(host)
        // While a resolver job runs, the host is only queued and the running loop picks it up.
        if (waitingLocalResolveJob?.isActive == true) return

        waitingLocalResolveJob?.cancel()
        waitingLocalResolveJob = GlobalScope.launch(hostDispatcher) {
            var needSend: Boolean = false

            // The loop has no exit; it stops only when clear cancels it, and the 200 ms delay is
            // its cancellation point.
            while (true) {
                if (waiting2LocalResolveList.size == 0) {
                    delay(200)
                    if (waiting2LocalResolveList.size == 0) continue
                }

                val pop = waiting2LocalResolveList.pollFirst()
                if (pop != null) {
                    withContext(Dispatchers.IO) {
                        Utils.getConnectivityManager(Utils.context)
                            ?.run {
                                val allNetworks = this.allNetworks
                                allNetworks?.filter { isWifiOrCellularNetwork(it) }
                                    ?.forEach { network ->
                                        try {
                                            // Resolution runs per network, so a host with two IPs
                                            // on both Wi-Fi and cellular makes up to four
                                            // addOrUpdate calls; repeated pairs only refresh their
                                            // TTL, which is always 200 here.
                                            val ips = network.getAllByName(pop)
                                            ips.forEach { ip ->
                                                needSend = addOrUpdate(pop, ip.hostAddress, 200, true) || needSend
                                            }
                                            NoLog.e("bypassHost", {
                                                "add $pop ips=${ips.joinToString(" ") { it.hostAddress }} to acl"
                                            })
                                        } catch (e: Exception) {
                                            // A failed host is queued again and retried on the
                                            // next pass, with no wait while the set is non-empty.
                                            NoLog.e("bypassHost", { "resolve $pop dns error" }, e)
                                            // return it back for next resolve
                                            waiting2LocalResolveList.add(pop)
                                        }
                                    }
                            }
                    }
                }

                // needSend is never reset, so after the first change every later pass restarts the
                // send job.
                if (needSend) {
                    try2SendDomain2Local(false)
                }
            }
        }
    }

    fun isWifiOrCellularNetwork(network: Network): Boolean {
        val networkCapabilities = Utils.getConnectivityManager(Utils.context)?.getNetworkCapabilities(network)
        // A null capabilities object, for example for a network that has gone away, counts as no
        // transport.
        val isCellular = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
        val isWiFi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        val isEthernet = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false

        // the remaining transports are queried but do not count towards the result
        val isWifiAware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ?: false
        } else false

        val isBluetooth = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ?: false

        val isLowpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) ?: false
        } else false

        return isCellular || isWiFi || isEthernet
    }

    /**
     * New pair: WAITING_TO_BYPASS and true if needBypass, else NOT_BYPASSED and false. Existing
     * pair: the TTL is refreshed; needBypass on a non-BYPASSED entry, or no bypass on an entry
     * that is not NOT_BYPASSED, marks it waiting and returns true. Cancelling delayDelete keeps a
     * pending clear from wiping fresh data.
     */
    fun addOrUpdate(host: String, ip: String, ttl: Long, needBypass: Boolean): Boolean {
        var needSend2Local = false
        delayDelete?.cancel()
        val find = domainList.find { it.host == host && it.ip == ip }
        if (find == null) {
            // add domain to list
            domainList.add(DomainName(host, if (needBypass) DomainName.STATUS_WAITING_TO_BYPASS else DomainName.STATUS_NOT_BYPASSED, ip, ttl))
            needSend2Local = needBypass
        } else {
            // update ttl
            find.ttl = ttl

            if (needBypass && find.status != DomainName.STATUS_BYPASSED) {
                // domain should bypass
                find.status = DomainName.STATUS_WAITING_TO_BYPASS
                needSend2Local = true
            }
            if (!needBypass && find.status != DomainName.STATUS_NOT_BYPASSED) {
                find.status = DomainName.STATUS_WAITING_TO_REMOVE
                needSend2Local = true
            }
        }
        return needSend2Local
    }

    fun updateStatus(domain: DomainName, status: Int) {
        domain.status = status
    }

    /**
     * The resolver stops at once, but the list is wiped only after the longest TTL, read as
     * seconds: a TTL of 200 waits 200000 ms, and an empty list waits 120 s.
     */
    fun clear() {
        waitingLocalResolveJob?.cancel()
        delayDelete?.cancel()
        delayDelete = GlobalScope.launch(hostDispatcher) {
            val maxTtl = domainList.maxByOrNull { it.ttl }?.ttl ?: 120L
            delay(maxTtl * 1000L)
            domainList.clear()
        }
    }

    fun try2SendDomain2Local(delayStart: Boolean = false) {
        delayDelete?.cancel()
        sendJob?.cancel()
        // Cancelling the previous job first keeps at most one send loop running.
        sendJob = GlobalScope.launch(hostDispatcher) {
            if (!delayStart) delay(SEND_TIME_INTERVAL)

            while (true) {
                delay(200)
                // While protectWorker is false, the loop only polls every 200 ms and sends
                // nothing.
                if (protectWorker.get()) {
                    val toSend = if (isBypassing()) getWaitingBypassDomainList() else getWaitingRemoveDomainList()
                    // The job ends once the selected list is empty.
                    if (toSend.isEmpty()) return@launch
                    try {
                        NoLog.e("bypassHost", SendDomainJob.StartCallMessage)
                        // the lookup of the noise host is the dns call that sends the ips
                        Inet4Address.getByName(Constants.getNoiseHost("LIGHTVB2"))
                        NoLog.e("bypassHost", SendDomainJob.EndCallMessage)
                    } catch (ex: Exception) {
                        NoLog.e("bypassHost", SendDomainJob.SendErrorMessage, ex)
                    }
                    delay(SEND_TIME_INTERVAL)
                }
            }
        }
    }

    /**
     * Answers the lookup of a LIGHTVB2 noise host (sent by try2SendDomain2Local) once ss-local has
     * taken the pending entries from the protect worker, polling every 200 ms.
     */
    suspend fun sendDomain2Local(host: String) {
        NoLog.e("bypassHost") { "noise host $host asked" }
        // Returns at once if protectWorker is false; otherwise waits until status changes made
        // elsewhere empty the selected list.
        while (protectWorker.get() &&
                (if (isBypassing()) getWaitingBypassDomainList() else getWaitingRemoveDomainList()).isNotEmpty()) {
            delay(200)
        }
    }

    fun tryStopSendDomain2LocalJob() {
        // With 10 entries left the send job is cancelled; with 11 it keeps running.
        val size = (if (isBypassing()) getWaitingBypassDomainList() else getWaitingRemoveDomainList()).size
        if (size <= ONE_TIME_COUNT) sendJob?.cancel()
    }

    /**
     * Singleton message suppliers passed to NoLog, reused on every call instead of building a new
     * lambda each time.
     */
    private object SendDomainJob {
        object StartCallMessage: () -> String {
            override fun invoke(): String {
                return "start call dns method to send ips"
            }
        }
        object EndCallMessage: () -> String {
            override fun invoke(): String {
                return "end call dns method to send ips"
            }
        }
        object SendErrorMessage: () -> String {
            override fun invoke(): String {
                return "send ips to local error"
            }
        }
    }
}
