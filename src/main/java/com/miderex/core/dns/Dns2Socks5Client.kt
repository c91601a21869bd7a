/*
 * Runs a local DNS responder for the VPN. start binds a non-blocking UDP channel and registers it
 * with the channel monitor, which calls handlePacket for each readable datagram. handlePacket
 * hands the query to resolve on a single-thread dispatcher. resolve answers from the hosts file or
 * the cache, or forwards the query through a SOCKS5 server over TCP, UDP, or both raced in
 * selectForward. Replies are cached under a key hashed from the host name plus the current proxy
 * host, and stale hits are queued for drainLoop to refresh in the background. Buffers come from
 * one shared pool, and the running flag, cleared by shutdown, stops the send, refresh and UDP
 * receive loops.
 */
package com.miderex.core.dns

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.miderex.core.BaseVpnService
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.withContext
import org.xbill.DNS.ARecord
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.CNAMERecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * Cache lookups and stores go through the getHost and insertHost lambdas only while
 * usingDnsDBCache is set. socks5Server serves most forwards, and usSocks5Server serves only names
 * in forwardUSHostSet when BaseVpnService.useAclDispatch is on.
 */
class Dns2Socks5Client(
    private val vpnService: BaseVpnService,
    private val context: Context,
    private val localResolver: suspend (String) -> Array<InetAddress>,
    private val remoteDns: DnsOverSocks5,
    internal val socks5Server: SocketAddress,
    internal val usSocks5Server: SocketAddress,
    private val hosts: HostsFile,
    internal var remoteDomainMatcher: Regex? = null,
    internal var proxy: Proxy,
    private var getHost: (String, String) -> List<String>?,
    private var insertHost: (String, String, List<String>) -> Unit,
    internal val logHost: (String) -> Unit
) {

    companion object {
        const val TAG = "dnsdns"
        /**
         * Sets the receive buffer size in resolveLocal and the size limit passed to toWire in
         * strategyFillDnsQuery, so longer messages are cut to 512 bytes there.
         */
        const val UDP_PACKET_SIZE = 512 // RFC-1035
        /**
         * In seconds, 120. Used as the TTL of the extra question records built by
         * strategyFillDnsQuery.
         */
        const val TTL = 2L * 60 // 2 minutes in seconds
        /**
         * In milliseconds. Bounds each drainLoop refresh and the resolveLocal socket read, and
         * sets how long a failed selectForward job waits before yielding SERVFAIL.
         */
        const val TIMEOUT = 10000L //10s timeout
        /**
         * A memory-cache entry whose last refresh time is older than this, 3,600,000 ms, is
         * dropped by usingDnsCache and looked up again.
         */
        const val CACHE_TIMEOUT = 60 * 60 * 1000L // 1 hours
        const val CACHE_REQUERY = 20 * 60 * 1000L // 20 minutes

        /**
         * In seconds, 2400, or 40 minutes. It is the TTL written into cooked answers, and
         * multiplied by 1000 it is the age after which a cache hit queues a background refresh.
         */
        const val DNS_TEST_TTL = 40L * 60

        /**
         * Names compared with the dot-less question name; in resolve and drainLoop by exact match,
         * in forwardOnly mode by substring.
         */
        val forwardUSHostSet = hashSetOf(
            "www.googletagservices.com",
            "pagead2.googlesyndication.com",
            "pagead2.googleadservices.com",
            "googleads.g.doubleclick.net",
            "lh3.googleadsserving.cn",
            "tpc.googlesyndication.com",
            "www.google-analytics.com"
        )

        /**
         * Collects A-record addresses seen for forwardUSHostSet names while useAclDispatch is on;
         * the shown code only adds to it.
         */
        val forwardUSIpSet = HashSet<String>()

        /**
         * Turns an empty list into null so that a ?. chain can treat "no addresses" as a cache
         * miss.
         */
        internal fun <T> List<T>.orNull() = if (this.isEmpty()) null else this

        /**
         * Writes the wire form at the buffer's current position and flips it, so callers clear the
         * buffer first and get it back ready to read; the buffer must have room for the whole
         * message.
         */
        internal fun cookDnsResponse(
            request: Message,
            addresses: List<InetAddress>,
            aliases: List<String>? = emptyList(),
            ttl: Long = DNS_TEST_TTL,
            buffer: ByteBuffer,
            rcode: Int = Rcode.NOERROR
        ): ByteBuffer {
            return buffer.put(getMessage(request, addresses, aliases, ttl, rcode)).apply { this.flip() }
        }

        private fun getMessage(
            request: Message,
            addresses: List<InetAddress>,
            aliases: List<String>? = emptyList(),
            ttl: Long = DNS_TEST_TTL,
            rcode: Int = Rcode.NOERROR
        ): ByteArray {

            // The response copies the request id and question, so the client can match it to its
            // query.
            val response = prepareDnsResponse(request)
            response.header.rcode = rcode
            // Each address becomes an A or AAAA record owned by the question name; the request
            // must carry a question, because question!! throws otherwise.
            addresses.forEach {
                when (it) {
                    is Inet4Address -> response.addRecord(
                        ARecord(response.question!!.name, DClass.IN, ttl, it),
                        Section.ANSWER
                    )
                    is Inet6Address -> response.addRecord(
                        AAAARecord(response.question!!.name, DClass.IN, ttl, it),
                        Section.ANSWER
                    )
                    else -> throw IllegalStateException("Unsupported address $it")
                }
            }
            // Aliases are added after the addresses, also owned by the question name, so a reply
            // with two addresses and one alias lists A, A, CNAME in the answer section.
            aliases?.forEach { alias ->
                response.addRecord(
                    CNAMERecord(
                        response.question!!.name,
                        DClass.IN,
                        ttl,
                        Name.fromString(alias)
                    ), Section.ANSWER
                )
            }
            return response.toWire()
        }

        /**
         * Builds an empty reply header: QR is always set, RD mirrors the request, and AD is set
         * unless CD was asked. For example, a request with RD and CD gives QR and RD but no AD.
         */
        internal fun prepareDnsResponse(request: Message): Message {
            val response = Message(request.header.id)
            response.header.setFlag(Flags.QR.toInt()) // Response
            if (request.header.getFlag(Flags.RD.toInt())) response.header.setFlag(Flags.RD.toInt()) // Recursion Desired
            if (!request.header.getFlag(Flags.CD.toInt())) response.header.setFlag(Flags.AD.toInt()) // Authentic data, unless checking is disabled
            if (request.question != null) response.addRecord(
                request.question,
                Section.QUESTION
            )
            return response
        }
    }

    /**
     * Every channel wait in this class goes through this one monitor, and shutdown closes it.
     */
    private val monitor = ChannelMonitor()

    /**
     * Jobs that send replies; finished ones are pruned each time a new packet arrives, and
     * shutdown joins the rest.
     */
    private var handlePackets = ConcurrentLinkedQueue<Job>()
    /**
     * A single thread that runs the drainLoop poll loop.
     */
    private var hostDispatcher =
            Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Addresses per host, keyed by the hash of host plus proxy.host. A null proxy host is appended
     * as the text "null", and changeProxy moves lookups to a new set of keys.
     */
    private val hostMap = ConcurrentHashMap<Int, List<String>>()
    /**
     * The time of the last background refresh, set only when cacheDns runs with updateTime;
     * usingDnsCache treats a missing time as "now".
     */
    private val hostUpdateTimeMap = ConcurrentHashMap<Int, Long>()
    /**
     * CNAME targets recorded on refresh, added to cooked cache replies.
     */
    private val hostAliasMap = ConcurrentHashMap<Int, List<String>>()
    /**
     * Hosts waiting for drainLoop to refresh them; the same host may be queued more than once.
     */
    private var dnsUpdateQueue = ConcurrentLinkedQueue<String>()

    /**
     * When true, start launches drainLoop and resolve stores every reply it is allowed to clean
     * into the cache.
     */
    internal var usingDnsCache: Boolean = false
    private var usingDnsDBCache: Boolean = false
    private var dnses: Set<String> = mutableSetOf()

    /**
     * Created on first use by getBufferPool.
     */
    private var bufferPool: BigBufferPool? = null

    /**
     * A single thread for all reply jobs, so resolve calls for different packets interleave only
     * at suspension points.
     */
    private val packetDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * The default transport for forward; with true, A queries go out over TCP.
     */
    private var dnsOverTcp = true
    private lateinit var datagramChannel: DatagramChannel
    /**
     * When set, resolve skips the hosts file and the cache and forwards every query as it is.
     */
    var forwardOnly: Boolean = false

    /**
     * Created in start from the current proxy; counts sends, successes and failures of forwarded
     * queries.
     */
    private var dnsQos: Qos? = null

    /**
     * Parses a reply and, if it holds at least one A record, stores its distinct IPv4 addresses
     * for host. CNAME targets and the refresh time are recorded only when updateTime is true.
     * Parse errors leave the cache unchanged.
     */
    private fun cacheDns(
            host: String,
            buffer: ByteBuffer,
            updateTime: Boolean = false
    ) {
        val hostList = arrayListOf<String>()
        val ips = arrayListOf<String>()
        val aliases = arrayListOf<String>()
        hostList.add(host)
        try {
            // compact then flip moves the unread bytes to index 0 and sets the limit to their
            // count. For example, with position 12 and limit 80, bytes 12 to 79 move to 0 to 67
            // and the limit becomes 68.
            buffer.compact()
            buffer.flip()
            val message = Message(buffer)
            val answers = message.getSectionArray(Section.ANSWER)
            answers.forEach { answer ->
                if (answer is ARecord) {
                    val address = answer.address
                    val name = answer.name
                    // The check is by address text, so an address repeated in the answer is kept
                    // once.
                    if (address != null && !ips.contains(address.hostAddress)) {
                        ips.add(address.hostAddress)
                    }
                    // toString(true) drops the trailing dot, which is what lets the name match the
                    // dot-less set entries.
                    if (BaseVpnService.useAclDispatch &&
                            forwardUSHostSet.contains(name?.toString(true))) {
                        if (address != null) {
                            address.hostAddress?.let {
                                forwardUSIpSet.add(it)
                            }
                        }
                    }
                } else if (answer is CNAMERecord && updateTime) {
                    aliases.add(answer.target.toString(false))
                }
            }
            // A reply with no A record, such as AAAA-only or NXDOMAIN, leaves both maps and the
            // database untouched.
            if (ips.isNotEmpty()) {
                if (aliases.isNotEmpty()) hostAliasMap[(host + proxy.host).hashCode()] = aliases
                // hostList holds only host, so this is one write.
                hostList.forEach {
                    hostMap[(it + proxy.host).hashCode()] = ips
                }
                if (updateTime) {
                    NoLog.e(TAG) { "${proxy.host} refresh $host's dns cacheips=${ips.joinToString { "$it " }}" }
                    hostUpdateTimeMap[(host + proxy.host).hashCode()] =
                            System.currentTimeMillis()
                }
                // Stores under an empty proxy key when proxy.host is null.
                if (usingDnsDBCache) {
                    insertHost(host, proxy.host ?: "", ips)
                }
            }
        } catch (e: Exception) {
            NoLog.e(TAG, { "error occur" }, e)

        }
    }

    /**
     * Lazily creates the shared pool on first call and reuses it after that; shutdown shuts it
     * down.
     */
    private fun getBufferPool() = bufferPool
            ?: BigBufferPool("packet", 20).apply { bufferPool = this }

    /**
     * Called by the monitor when the UDP channel is readable. It receives one query into a pooled
     * buffer and launches a job that resolves it and sends the reply back to the sender's address.
     */
    internal fun handlePacket(clientChannel: DatagramChannel) {
        if (!running) {
            return
        }

        try {
            // Returning before receive leaves the datagram queued in the socket. If the check
            // itself throws, the packet is still handled.
            if (!hasOutboundNetwork()) {
                // 没有任何可用的出站网络，跳过这个包
                return
            }
        } catch (e: Exception) {
            NoLog.e(TAG, { "check hasOutboundNetwork failed" }, e)
        }

        val m = getBufferPool().borrowObject()
        NoLog.e(TAG) { "packet is $m  888" }
        // recAddress is the client's address, and the reply is sent back to it.
        val recAddress = clientChannel.receive(m)
        NoLog.e(TAG) { "udp packet at ${recAddress}  packet $m pos is ${m.position()}  limit is ${m.limit()}" }
        // Sets the position to 0 and the limit to the received length, so resolve reads exactly
        // the query.
        m.flip()
        // Drops finished jobs so the queue holds only replies still in flight.
        val iterator = handlePackets.iterator()
        while (iterator.hasNext()) {
            if (!iterator.next().isActive) iterator.remove()
        }
        NoLog.e(TAG) {"after handle packet size is ${handlePackets.size} packet size=${m.limit() - m.position()} pos=${m.position()} limit=${m.limit()}"}
        // Runs on packetDispatcher, so resolve and the send loop for all packets share one thread.
        handlePackets.add(GlobalScope.launch(packetDispatcher) {

            var resp: ByteBuffer? = null
            try {
                resp = resolve(m)
            } catch (e: Exception) {
                NoLog.e(TAG, { "dnsrr error occur" }, e)
            }
            // On a failure or a null reply, the query buffer is returned here; on success, the
            // reply buffer is returned at the end instead.
            if (resp == null) {
                NoLog.e(TAG) { "dnsrr reply null" }
                getBufferPool().returnObject(m)
                return@launch
            }
            // rem is the reply's size, the count the loop must reach.
            val rem = resp.limit() - resp.position()
            NoLog.e(TAG) { "dnsrr reply buffer remaining=$rem cap=${resp.capacity()}" }

            var length = 0
            // Resends until the sent byte count reaches the reply length. It waits for writability
            // between attempts and stops on a send or wait failure or on shutdown.
            while (running) {
                // A datagram send returns 0 when the socket has no room, which counts as "sent
                // nothing" and leads to a wait for writability.
                val sentNothing = try {
                    clientChannel.send(resp, recAddress).apply {
                        length += this
                    } <= 0
                } catch (e: Exception) {
                    NoLog.e(TAG, e)
                    break
                }
                if (!sentNothing && length >= rem) {
                    break
                }
                try {
                    monitor.wait(clientChannel, SelectionKey.OP_WRITE)
                } catch (e: Exception) {
                    break
                }
            }

            // The reply buffer may be the query buffer reused or another pooled buffer, and
            // whichever it is goes back here.
            getBufferPool().returnObject(resp)
        })
    }

    /**
     * Returns true if any network has a physical transport; an exception from the system service
     * is left to the caller.
     */
    private fun hasOutboundNetwork(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.allNetworks?.any { network ->
            isRealNetwork(network)
        } == true
    }

    /**
     * Counts a network only if it has at least one of these transports, so a network whose only
     * transport is VPN is not real. The SDK checks guard the transports added in API 26 and 27.
     */
    private fun isRealNetwork(network: Network): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cap = cm?.getNetworkCapabilities(network)
        val hasCell = cap?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
        val hasWifi = cap?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        val hasEthernet = cap?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ?: false
        val hasWifiAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (cap?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ?: false)
        val hasBluetooth = cap?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ?: false
        val hasLowpan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                (cap?.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) ?: false)
        return hasCell || hasWifi || hasEthernet || hasWifiAware || hasBluetooth || hasLowpan
    }

    /**
     * Logs every section of a reply without moving its position. It reads the backing array, so it
     * needs a heap buffer whose content starts at array index 0.
     */
    private fun logDnsQueryAndResponse(label: String, resp: ByteBuffer) {
        val bytes = ByteArray(resp.limit() - resp.position())
        System.arraycopy(resp.array(), resp.position(), bytes, 0, resp.limit() - resp.position())
        val message = Message(bytes)
        val queryAnswer = message.getSectionArray(Section.ANSWER)
        queryAnswer.forEach { answer ->
            if (answer is ARecord) {
                val address = answer.address
                NoLog.e(TAG) { "query $label response answer Arecord name ${answer.name} address $address " }
            } else if (answer is CNAMERecord) {
                NoLog.e(TAG) { "query $label response answer CNAMERecord  $answer " }
            } else {
                NoLog.e(TAG) { "query $label response answer other  ${answer.name} ${answer} " }
            }
        }
        val queryAuthority = message.getSectionArray(Section.AUTHORITY)
        queryAuthority.forEach { answer ->
            NoLog.e(TAG) { "query $label response Authority other ${answer.name}" }
        }
        val queryAdditional = message.getSectionArray(Section.ADDITIONAL)
        queryAdditional.forEach { answer ->
            NoLog.e(TAG) { "query $label response Additional other ${answer.name}" }
        }

        val prereq = message.getSectionArray(Section.ANSWER)
        prereq.forEach { answer ->
            if (answer is ARecord) {
                val address = answer.address
                NoLog.e(TAG) { "query $label answer Arecord ${answer.name} address $address" }
            } else if (answer is CNAMERecord) {
                NoLog.e(TAG) { "query $label answer CNAMERecord  $answer" }
            } else {
                NoLog.e(TAG) {"query $label answer other  ${answer.name} ${answer}"}
            }
        }
        val prereqAuthority = message.getSectionArray(Section.AUTHORITY)
        prereqAuthority.forEach { answer ->
            NoLog.e(TAG) {"query $label prereqAuthority other ${answer.name}"}
        }

        val zone = message.getSectionArray(Section.ZONE)
        zone.forEach { answer -> NoLog.e(TAG) {"query $label zone is = ${answer.name}"} }

        val question = message.getSectionArray(Section.QUESTION)
        question.forEach { answer -> NoLog.e(TAG) {"query $label question is ${answer.name}"} }

    }

    /**
     * Re-parses the reply, records the A addresses of forwardUSHostSet names, and writes the
     * re-serialized message back into the same buffer, ready to read.
     */
    private fun saveGoogleAdsIps(response: ByteBuffer): ByteBuffer {

        response.compact()
        response.flip()
        val message = Message(response)

        val answer = message.getSectionArray(Section.ANSWER)
        var name = ""
        val ips = arrayListOf<String>()
        answer.forEach { answer ->
            if (answer is ARecord) {
                val address = answer.address
                // name ends up as the owner of the last A record in the answer.
                name = answer.name?.toString(true) ?: ""
                if (BaseVpnService.useAclDispatch) {
                    if (forwardUSHostSet.contains(answer.name?.toString(true))) {
                        address?.hostAddress?.also {
                            forwardUSIpSet.add(it)
                            ips.add(it)
                        }
                    }
                }
            }
        }
        NoLog.e(TAG) { "googleAdsHost  answer other  name is $name and ips are $ips" }
        // The reply is rebuilt from the parsed message, so its bytes can differ from the upstream
        // ones while meaning the same.
        response.clear()
        response.put(message.toWire()).flip()
        return response
    }

    /**
     * Adds two extra A questions for the current question name, then writes the message, cut to
     * 512 bytes, into the buffer ready to read.
     */
    internal fun Message.strategyFillDnsQuery(response: ByteBuffer): ByteBuffer {
        repeat(2) {
            addRecord(
                Record.newRecord(
                    this.question.name,
                    Type.A,
                    DClass.IN,
                    TTL
                ),
                Section.QUESTION
            )
        }
        val message = this.toWire(UDP_PACKET_SIZE).apply {
            NoLog.e(TAG) { "request message size is ${this.size}" }
        }
        response.clear()
        response.put(message).flip()
        return response
    }

    internal fun isDebugDnsQuery(message: Message) = false

    /**
     * Returns a cooked reply from the memory cache or the database, or null on a miss. For
     * example, an entry refreshed 50 minutes ago is younger than CACHE_TIMEOUT, so it is served,
     * but it is older than 40 minutes, so the host is also queued for refresh. At 61 minutes the
     * entry is dropped and looked up again.
     */
    internal fun usingDnsCache(
            host: String,
            message: Message,
            buffer: ByteBuffer? = null
    ): ByteBuffer? {
        if (!TextUtils.isEmpty(host)) {
            var ips = hostMap[(host + proxy.host).hashCode()]
            var hostUpdateTime = hostUpdateTimeMap[(host + proxy.host).hashCode()]
            // Entries with no refresh time never expire and never queue a refresh, because their
            // age is computed as about zero.
            if (hostUpdateTime == null) hostUpdateTime = System.currentTimeMillis()
            if (ips != null && System.currentTimeMillis() - hostUpdateTime > CACHE_TIMEOUT) {
                ips = null
            }
            val isCacheTimeout = System.currentTimeMillis() - hostUpdateTime > DNS_TEST_TTL * 1000
            if (ips == null) {
                ips = if (usingDnsDBCache) {
                    getHost(host, proxy.host ?: "")?.filter { it.trim().isNotEmpty() }
                } else emptyList()
            }
            ips = ips ?: emptyList()
            // A miss stores an empty list, which later still reads as a miss because orNull turns
            // it into null.
            hostMap[(host + proxy.host).hashCode()] = ips
            // A response generated by the DNS cache.
            val dnsCacheRet = ips.map { InetAddress.getByName(it) }.orNull()?.also {
                NoLog.e(TAG) {
                    "find $host's dns response in ${proxy.host}'s memory cache ips = ${ips?.joinToString { "$it " }} " +
                            "alias = ${hostAliasMap[(host + proxy.host).hashCode()]}"
                }
            }
            if (dnsCacheRet != null) {
                // The stale hit is still answered now; drainLoop refreshes it later.
                if (isCacheTimeout) dnsUpdateQueue.add(host)
                // With no buffer given, a pooled one is borrowed, and the caller takes ownership
                // of it.
                buffer?.clear()
                return cookDnsResponse(
                        message,
                        dnsCacheRet,
                        hostAliasMap[(host + proxy.host).hashCode()],
                        buffer = buffer ?: getBufferPool().borrowObject()
                )
            }
        }
        return null
    }

    /**
     * Asks the DNS server of the device's own network, outside the tunnel: the socket is protected
     * from the VPN and bound to that network. The reply is put in buffer, ready to read.
     */
    suspend fun resolveLocal(socket: DatagramSocket, request: Message, buffer: ByteBuffer) = withContext(Dispatchers.IO) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Uses the first network with a physical transport, and that network's first DNS server.
        val network = cm.allNetworks.firstOrNull { isRealNetwork(it) } ?: throw IOException("no outbound network")
        val server = cm.getLinkProperties(network)?.dnsServers?.firstOrNull()
                ?: throw IOException("no DNS server on $network")
        vpnService.protect(socket)
        network.bindSocket(socket)
        socket.soTimeout = TIMEOUT.toInt()
        val query = request.toWire()
        socket.send(DatagramPacket(query, query.size, server, 53))
        // A reply longer than 512 bytes is cut to the packet size, and receive throws
        // SocketTimeoutException after TIMEOUT.
        val packet = DatagramPacket(ByteArray(UDP_PACKET_SIZE), UDP_PACKET_SIZE)
        socket.receive(packet)
        buffer.clear()
        buffer.put(packet.data, 0, packet.length)
        buffer.flip()
    }

    /**
     * The cache keys include proxy.host, so after a change, lookups miss until the cache is
     * refilled for the new proxy.
     */
    fun changeProxy(proxy: Proxy) {
        this.proxy = proxy
    }

    /**
     * Launches the refresh loop and returns at once. An empty queue is polled once a second, and
     * each host is refreshed in its own IO coroutine, so refreshes can overlap.
     */
    suspend fun drainLoop() {
        GlobalScope.launch(hostDispatcher) {
            while (running) {
                val host = dnsUpdateQueue.poll()
                if (host == null) {
                    delay(1000)
                } else {
                    GlobalScope.launch(Dispatchers.IO) {
                        var buffer = getBufferPool().borrowObject()
                        try {
                            // withTimeout throws after 10 s, and the catch queues the host again,
                            // so a host that keeps failing keeps being retried.
                            buffer = withTimeout(TIMEOUT) {
                                val msg = Message.newQuery(
                                        Record.newRecord(
                                                Name.fromString("$host."),
                                                Type.A,
                                                DClass.IN,
                                                DNS_TEST_TTL
                                        )
                                )
                                buffer.put(msg.toWire())
                                buffer.flip()
                                // The forward server is chosen with the same rule as resolve, on
                                // an exact name match.
                                val forwardServer = if (forwardUSHostSet.contains(host) && BaseVpnService.useAclDispatch) {
                                    usSocks5Server
                                } else {
                                    socks5Server
                                }
                                forward(buffer, forwardServer)
                            }

                            // updateTime is true, so the refresh time and aliases are written as
                            // well.
                            cacheDns(host, buffer, true)
                        } catch (e: Exception) {
                            NoLog.e(TAG) { "$host refresh fail for ${e.message}" }
                            dnsUpdateQueue.add(host)
                        } finally {
                            // forward returns the same buffer it was given, so the buffer is
                            // returned to the pool exactly once.
                            getBufferPool().returnObject(buffer)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the query held in buffer from index 0 and reads the reply into the same buffer, which
     * is returned ready to read. Errors from the channel or the wrappers pass to the caller.
     */
    suspend fun forward(
        buffer: ByteBuffer,
        server: SocketAddress,
        overTcp: Boolean = dnsOverTcp
    ): ByteBuffer {
        // Only the position is reset; the limit still marks the end of the query.
        buffer.position(0)
        if (!overTcp) {
            // UDP path: the query is wrapped by remoteDns and sent to server, and datagrams from
            // any other source are discarded.
            DatagramChannel.open().use { channel ->
                buffer.apply {
                    channel.configureBlocking(false)
                    monitor.wait(channel, SelectionKey.OP_WRITE)
                    // check throws IllegalStateException when nothing was sent.
                    check(channel.send(remoteDns.udpWrap(this), server) > 0)
                    this.clear()
                    // If running turns false, the loop exits and whatever is in the buffer is
                    // flipped and unwrapped.
                    while (running) {
                        monitor.wait(channel, SelectionKey.OP_READ)
                        val address = channel.receive(this)
                        if (address == server) break
                        this.clear()
                    }
                    this.flip()
                    remoteDns.udpUnwrap(this)
                    try {
                        // Closing an already closed channel has no effect, so the close by use
                        // afterwards does no harm.
                        channel.close()
                    } catch (e: Exception) {
                        NoLog.e(TAG, { "close udp channel failed" }, e)
                    }
                }
            }
        } else {
            // TCP path: a non-blocking connect is finished before the write. The whole wrapped
            // query is written, then tcpUnwrap fills buffer through the given read and wait
            // callbacks.
            SocketChannel.open().use { channel ->
                channel.apply {
                    configureBlocking(false)
                    connect(server)
                    val packet = remoteDns.tcpWrap(buffer)
                    while (!finishConnect()) {
                        monitor.wait(channel, SelectionKey.OP_CONNECT)
                    }
                    while (write(packet) >= 0 && packet.hasRemaining()) {
                        monitor.wait(channel, SelectionKey.OP_WRITE)
                    }
                    buffer.clear()
                    remoteDns.tcpUnwrap(
                        buffer,
                        { channel.read(it) },
                        { monitor.wait(channel, SelectionKey.OP_READ) }
                    )
                    try {
                        channel.close()
                    } catch (e: Exception) {
                        NoLog.e(TAG, { "close tcp channel failed" }, e)
                    }
                }
            }
        }
        return buffer
    }

    /**
     * Keeps only the first A record of the reply and removes every later one; for example, three A
     * records leave one. Reply names that contain either marker string are returned untouched.
     */
    suspend fun handleDnsResponseIps(host: String, respBuffer: ByteBuffer): ByteBuffer {
        if (host.contains("LIGHTVB2") || host.contains("VB2LIGHT")) return respBuffer
        respBuffer.compact()
        respBuffer.flip()
        val message = Message(respBuffer)
        var hasA = false
        message.getSectionArray(Section.ANSWER).forEach {
            when (it) {
                is ARecord ->
                    if (hasA) message.removeRecord(it, Section.ANSWER) else {
                        NoLog.e(TAG) { "$host contains A record is $it" }
                        // Only the first A record is passed to DomainManager; when addOrUpdate
                        // returns true, a probe runs with a 3 s bound.
                        if (BaseVpnService.useBypassHost) {
                            val isDirectHost = WhiteList.getInstance().contains(host)
                            if (!isDirectHost) NoLog.e("bypassHost") { "$host add to bypass for $it" }
                            if (DomainManager.addOrUpdate(
                                    host,
                                    it.address.hostAddress,
                                    it.ttl,
                                    isDirectHost
                                )
                            ) {
                                DomainManager.tryStopSendDomain2LocalJob()
                                NoLog.e("bypassHost") { "$host start bypass for $it" }
                                // withTimeoutOrNull returns null on timeout instead of throwing,
                                // so a slow probe does not fail the query.
                                withTimeoutOrNull(3_000) {
                                    SendGoogleProbe(this@Dns2Socks5Client, respBuffer)()
                                }
                            }
                        }
                        hasA = true
                    }
            }
        }
        // The message is written back from its start, so the returned buffer is ready to read.
        respBuffer.clear()
        respBuffer.put(message.toWire())
        respBuffer.flip()
        return respBuffer

    }

    /**
     * Answers one query and returns a reply buffer ready to read. A query that cannot be parsed is
     * forwarded as raw bytes over UDP and returned without caching.
     */
    suspend fun resolve(m: ByteBuffer): ByteBuffer {
        val message = try {
            Message(m)
        } catch (e: IOException) {
            NoLog.e(TAG, { "cannot use msg" }, e)
            return forward(m, socks5Server, false)
        }
        var queryHost = ""
        // isCacheable becomes false on a cache hit, so re-storing that reply does not reset its
        // refresh time.
        var isCacheable = true
        // needClean false skips caching altogether.
        var needClean = true
        var isGoogleAds = false
        var result = coroutineScope {
            when {
                else -> {
                    // Substring matching means a subdomain of a listed name also goes to
                    // usSocks5Server.
                    if (forwardOnly) {
                        val hostname = message.question?.name?.toString(true) ?: ""
                        val forwardServer = if (forwardUSHostSet.any { hostname.contains(it) } && BaseVpnService.useAclDispatch) {
                            usSocks5Server
                        } else {
                            socks5Server
                        }
                        forward(m, forwardServer)
                    } else {
                        val hostName = message.question?.name?.toString(true) ?: ""
                        queryHost = hostName
                        NoLog.e(TAG) { "new dns query for host $hostName which type=${message.question?.type}" }
                        // Only IPv4 hosts-file entries are used; the name already has no trailing
                        // dot.
                        val hostsFileEntry = hosts.resolve(hostName.trimEnd('.'))?.firstOrNull { it is Inet4Address }
                        if (hostsFileEntry != null) {
                            // A hosts-file entry is answered locally with its address.
                            m.clear()
                            cookDnsResponse(message, listOf(hostsFileEntry), buffer = m)
                        } else {
                            val isUs = BaseVpnService.useAclDispatch && message.question?.name?.toString(true)?.let { forwardUSHostSet.contains(it) } == true
                            // Only A queries for listed names get their reply passed to
                            // saveGoogleAdsIps.
                            if (isUs && message.question?.type == Type.A) {
                                isGoogleAds = true
                            } else if (BaseVpnService.useBypassHost) {
                                NoLog.e("bypassHost") { "${message.question?.name} qtype is ${message.question?.type}" }

                            }
                            // A cache hit writes its reply into m, and the forwarding branch is
                            // skipped.
                            usingDnsCache(hostName, message, m)?.also { dnscache ->
                                isCacheable = false
                            }
                                    ?: run {
                                        val forwardServer = if (isUs) {
                                            usSocks5Server
                                        } else {
                                            socks5Server
                                        }
                                        when {
                                            // A request whose header already carries SERVFAIL is
                                            // raced over both transports and its reply is not
                                            // cached.
                                            message.header.rcode == Rcode.SERVFAIL -> {
                                                needClean = false
                                                selectForward(message, m, forwardServer)
                                            }
                                            // A queries use one forward over the default
                                            // transport, counted in dnsQos.
                                            message.question?.type == Type.A -> {
                                                run {
                                                    dnsQos?.packetSent()
                                                    val result = forward(m, forwardServer)
                                                    dnsQos?.packetOk()
                                                    result
                                                }
                                            }
                                            else -> selectForward(message, m, forwardServer)
                                        }
                                    }
                        }
                    }
                }
            }
        }
        // queryHost holds the question name. It stays empty in forwardOnly mode and on hosts-file
        // hits, and cacheDns then stores under that empty name.
        if (usingDnsCache && needClean) {
            // A cache hit is stored again with updateTime false; a forwarded reply is stored with
            // updateTime true.
            cacheDns(queryHost, result, isCacheable)
        }
        if (BaseVpnService.useAclDispatch && isGoogleAds) {
            result = saveGoogleAdsIps(result)
        }
        return handleDnsResponseIps(queryHost, result)
    }

    /**
     * Races a UDP forward that uses the copy m2 against a TCP forward that uses m, and returns the
     * buffer of whichever finishes first. A failed transport waits out the rest of TIMEOUT before
     * yielding its SERVFAIL, so a slower success still wins. For example, if UDP fails at 200 ms
     * and TCP answers at 3 s, TCP wins. If both fail early, errorJob finishes about a second later
     * and the reply is SERVFAIL.
     */
    suspend fun selectForward(request: Message, m: ByteBuffer, server: SocketAddress): ByteBuffer {
        val t = System.currentTimeMillis()
        val m2 = getBufferPool().borrowObject()
        // Both buffers must start at index 0, because forward sends from there.
        m.position(0)
        m2.clear()
        m2.put(m)
        m2.flip()
        m.position(0)

        val udpHasError = AtomicBoolean(false)
        val tcpHasError = AtomicBoolean(false)

        // The job is lazy, so it starts only when select registers onAwait on it.
        val udpJob = GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            val start = System.currentTimeMillis()
            val packet = try {
                dnsQos?.packetSent()
                val packet = forward(m2, server, false)
                packet.compact()
                packet.flip()
                packet.position(0)
                // The reply is parsed only to check it; a malformed reply throws and counts as a
                // UDP failure.
                Message(packet)
                dnsQos?.packetOk()
                packet
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    dnsQos?.packetFail()
                    NoLog.e(TAG, { "forward udp failed for " }, e)
                }
                null
            }
            if (packet != null) {
                // Parsing may have moved the position, so it is reset before the buffer is handed
                // on.
                packet.position(0)
                packet
            } else {
                udpHasError.set(true)
                delay(Math.max(TIMEOUT - (System.currentTimeMillis() - start), 0L))
                m2.clear()
                val response = prepareDnsResponse(request)
                response.header.rcode = Rcode.SERVFAIL
                m2.put(response.toWire())
                m2.flip()
                m2
            }
        }

        val tcpJob = GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            val start = System.currentTimeMillis()
            val re = try {
                val re = forward(m, server, true)
                re.compact()
                re.flip()
                Message(re)
                re
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    NoLog.e(TAG, { "forward tcp failed for " }, e)
                }
                null
            }
            if (re != null) {
                re.flip()
                re
            } else {
                tcpHasError.set(true)
                delay(Math.max(TIMEOUT - (System.currentTimeMillis() - start), 0L))
                m.clear()
                val response = prepareDnsResponse(request)
                response.header.rcode = Rcode.SERVFAIL
                m.put(response.toWire())
                m.flip()
                m
            }
        }

        // Checks once a second and yields null only after both transports have flagged failure.
        val errorJob = GlobalScope.async<ByteBuffer?>(Dispatchers.IO, CoroutineStart.LAZY) {
            while (!(udpHasError.get() && tcpHasError.get())) {
                delay(1000)
            }
            null
        }

        // The first of the three jobs to complete decides the result, and the losers are cancelled
        // below.
        val selectResult = select<ByteBuffer?> {
            listOf(tcpJob, udpJob, errorJob).forEach { job ->
                job.onAwait { it }
            }
        }
        return if (selectResult != null) {
            if (selectResult == m) {
                // TCP won, so the UDP copy goes back to the pool, and m, which holds the reply, is
                // returned.
                udpJob.cancelAndJoin()
                errorJob.cancelAndJoin()
                getBufferPool().returnObject(m2)
                NoLog.e(TAG) { "dnsrr $t tcp forward ok in ${System.currentTimeMillis() - t} for $m" }
                m
            } else {
                // The TCP job is cancelled and joined before m goes back to the pool, so the
                // caller keeps only m2.
                tcpJob.cancelAndJoin()
                errorJob.cancelAndJoin()
                getBufferPool().returnObject(m)
                NoLog.e(TAG) { "dnsrr $t udp forward ok in ${System.currentTimeMillis() - t}" }
                m2
            }
        } else {
            // Both transports failed: m2 goes back to the pool, and m is rewritten as a SERVFAIL
            // reply to the request.
            tcpJob.cancelAndJoin()
            udpJob.cancelAndJoin()
            getBufferPool().returnObject(m2)
            m.clear()
            val response = prepareDnsResponse(request)
            response.header.rcode = Rcode.SERVFAIL
            m.put(response.toWire())
            m.flip()
            NoLog.e(TAG) { "dnsrr $t  forward all missed in ${System.currentTimeMillis() - t}" }
            m
        }
    }

    /**
     * Checked by the receive, send and refresh loops, and set false only by shutdown.
     */
    private var running = true
    /**
     * Clears running first so that new packets are ignored and the loops stop. Then, in the given
     * scope, it closes the monitor, waits for in-flight reply jobs and shuts the buffer pool.
     */
    fun shutdown(parentServerJob: CoroutineScope) {
        running = false
        parentServerJob.launch {
            packetDispatcher.cancel()
            monitor.close(packetDispatcher).join()
            handlePackets.forEach { it.cancelAndJoin() }
            getBufferPool().shutdown()
            NoLog.e("dns2socks5client"){"join ok before shutdown"}
            NoLog.e("dnsQos") { dnsQos?.end().toString() }
            Log.e("QosResult", dnsQos?.end().toString())
        }
    }

    @Throws(IOException::class)
    suspend fun start(
        address: SocketAddress
    ) {
        // The refresh loop starts before the channel is bound, and only when caching is on.
        if (usingDnsCache) {
            drainLoop()
        }
        val channel = DatagramChannel.open()
        NoLog.e(TAG) { "start dns udp server" }
        // Qos is created from the proxy current at start; a later changeProxy does not replace it.
        dnsQos = Qos(proxy.host ?: "", proxy.port)
        channel.configureBlocking(false)
        val socket = channel.socket()
        // reuseAddress is set before bind, since it has an effect only on an unbound socket.
        socket.reuseAddress = true
        channel.socket().bind(address)
        // Packets are handled through the given channel, so storing it in the field afterwards
        // does not affect handling.
        monitor.register(channel, SelectionKey.OP_READ) { handlePacket(channel) }
        this.datagramChannel = channel
    }
}
