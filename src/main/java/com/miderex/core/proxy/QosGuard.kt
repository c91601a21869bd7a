/*
 * Runs a repeating quality check on a proxy. Each round sends DNS A queries over UDP through the
 * local SOCKS5 port and records each one as sent, ok or failed in a Qos tracker. In parallel it
 * resolves a host on every Android network to see whether the expected address comes back. start
 * launches looper after a delay, and looper repeats testQuality rounds while the running flag
 * stays true, handing the rates and a network flag to the callback. close(scope) clears the flag,
 * cancels the job, then closes the monitor and shuts the buffer pool.
 */
package com.miderex.core.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.miderex.core.Constants
import com.miderex.core.dns.BigBufferPool
import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.dns.DnsOverSocks5
import com.miderex.core.dns.Qos
import com.miderex.core.model.DynamicConfig
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Message
import org.xbill.DNS.DClass
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.random.Random

/**
 * Proxy stability and QoS Guard
 */
class QosGuard(val context: Context, val proxy: Proxy) : Closeable {

    companion object {
        const val TAG = "QosGuard"

        // every read returns the next suffix
        var localTestHostSuffix: Int = 0
            get() {
                // The getter changes the backing field on every read, so two reads give different
                // values, e.g. 1 and then 2.
                field += 1
                return field
            }
    }

    private var bufferPool: BigBufferPool? = null
    /**
     * Created lazily on the first call and sized to the host list (19 entries), which is the
     * number of UDP probes in one round; close also goes through here, so closing before any round
     * creates a pool just to shut it.
     */
    fun getBufferPool(): BigBufferPool? {
        if (bufferPool == null) {
            bufferPool = BigBufferPool("Qos", testHostList.size)
        }
        return bufferPool
    }

    private var runningJob: Job? = null
    /**
     * Starts true; once close sets it false, looper stops after its current round and the UDP
     * receive loop in forward stops waiting.
     */
    private var running: AtomicBoolean = AtomicBoolean(true)

    private var testHostList: ArrayList<String> = arrayListOf(
        "www.google.com",
        "www.youtube.com",
        "www.facebook.com",
        "www.pornhub.com",
        "www.instagram.com",
        "www.amazon.com",
        "www.xvideos.com",
        "www.xnxx.com",
        "www.twitter.com",
        "www.netflix.com",
        "www.whatsapp.com",
        "www.reddit.com",
        "www.googletagservices.com",
        "pagead2.googlesyndication.com",
        "pagead2.googleadservices.com",
        "googleads.g.doubleclick.net",
        "lh3.googleadsserving.cn",
        "tpc.googlesyndication.com",
        "www.google-analytics.com"
    )

    /**
     * Used here only to wrap outgoing queries and unwrap replies in forward; the address it is
     * built with is not where forward sends.
     */
    private val remoteDns = DnsOverSocks5("8.8.8.8", 53)

    private val monitor = ChannelMonitor()

    /**
     * The port is read once at construction, so a later change in DynamicConfig is not seen by
     * this instance.
     */
    private val socks5Server = InetSocketAddress("127.0.0.1", DynamicConfig.localSocks5Port)

    private fun strategyFillDnsQuery(message: Message): Message {
        // Adds 0 to 3 records. Each is built from the message's question name as an A record of class IN
        // and TTL 120.
        val randomCount = Random.nextInt(4)
        for (i in 0 until randomCount) {
            val question = message.question
            val record = Record.newRecord(
                question.name,
                Type.A,
                DClass.IN,
                120//120 seconds
            )
            message.addRecord(record, Section.QUESTION)
        }
        return message
    }

    /**
     * Sends the query held in buffer to address without blocking, waiting on the monitor for each
     * readiness step, and returns the same buffer refilled with the unwrapped reply.
     */
    suspend fun forward(
        buffer: ByteBuffer,
        address: SocketAddress,
        tcp: Boolean = true
    ): ByteBuffer {
        val startMillis = System.currentTimeMillis()
        // The caller's put left the position after the query, so it is rewound; the limit is left
        // as it is.
        buffer.position(0)
        if (!tcp) {
            val datagram = DatagramChannel.open()
            datagram.use { channel ->
                channel.configureBlocking(false)
                monitor.wait(channel, SelectionKey.OP_WRITE)
                val wrap = remoteDns.udpWrap(buffer)
                val send = channel.send(wrap, address)
                // Throws IllegalStateException when nothing was sent; in testQuality that counts
                // as a failed packet.
                check(send > 0)
                buffer.clear()
                var receivedAddress: SocketAddress?
                while (running.get()) {
                    monitor.wait(channel, SelectionKey.OP_READ)
                    receivedAddress = channel.receive(buffer)
                    // Datagrams from any other sender are dropped and the buffer is cleared for
                    // the next one; if running turns false first, the loop ends and whatever the
                    // buffer holds is unwrapped.
                    if (receivedAddress == address) {
                        break
                    } else {
                        buffer.clear()
                    }
                }
                // Sets the limit to the received length and the position to 0 before unwrapping.
                buffer.flip()
                remoteDns.udpUnwrap(buffer)
                try {
                    channel.close()
                } catch (e: Exception) {
                    NoLog.e("QosGuard", { "close udp datagram" }, e)
                }
                return buffer
            }
        } else {
            val channel = SocketChannel.open()
            channel.use {
                channel.configureBlocking(false)
                channel.connect(address)
                val wrap = remoteDns.tcpWrap(buffer)
                // While the connect is still pending, finishConnect returns false and the loop
                // waits for OP_CONNECT.
                while (!channel.finishConnect()) {
                    monitor.wait(channel, SelectionKey.OP_CONNECT)
                }
                // A write can be partial, so it repeats after each OP_WRITE wait until the wrapped
                // query is drained.
                while (channel.write(wrap) >= 0 && wrap.hasRemaining()) {
                    monitor.wait(channel, SelectionKey.OP_WRITE)
                }
                buffer.clear()
                // tcpUnwrap receives a read lambda and a wait lambda so it can pull the reply in
                // as many reads as needed.
                remoteDns.tcpUnwrap(buffer, {
                    channel.read(it)
                }, {
                    monitor.wait(channel, SelectionKey.OP_READ)
                })
                try {
                    channel.close()
                } catch (e: Exception) {
                    NoLog.e("TestQos", { "close dns socket" }, e)
                }
                return buffer
            }
        }
    }

    /**
     * Returns true at the first network with one of the listed transports, and false when no
     * ConnectivityManager exists or nothing matches, e.g. when every network has only the VPN
     * transport.
     */
    private fun hasOutboundNetwork(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            val allNetworks = connectivityManager.allNetworks
            for (network in allNetworks) {
                if (isRealNetwork(network)) {
                    return true
                }
            }
        }
        return false
    }

    private fun isRealNetwork(network: Network): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = connectivityManager?.getNetworkCapabilities(network)
        // Null capabilities make every check false; Wi-Fi Aware is only checked from API 26 and
        // LoWPAN from API 27, the levels where those constants exist.
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
                || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) == true)
                || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) == true)
    }

    /**
     * Called by each probe 3 s after it sends, so observers see rates during a round; once closing
     * has begun, the result is dropped.
     */
    private fun try2UpdateQosObservers(
        onResult: (Float, Float, Boolean) -> Unit,
        qosNoiseRate: Float,
        qosReplyErrorRate: Float,
        networkAvailable: Boolean
    ) {
        if (running.get()) {
            onResult(qosNoiseRate, qosReplyErrorRate, networkAvailable)
        }
    }

    override fun close() {
    }

    /**
     * The flag is cleared first so that looper and the UDP loop stop; the monitor and then the
     * pool are closed only after the job and its probe tasks have finished.
     */
    fun close(scope: CoroutineScope) {
        NoLog.e("QosGuard") { " dnsguard starting return" }
        running.set(false)
        scope.launch {
            runningJob?.cancelAndJoin()
            monitor.close(Dispatchers.IO).join()
            getBufferPool()?.shutdown()
            NoLog.e("QosGuard") { " dnsguard job return" }
        }
    }

    /**
     * The first round starts 10 s after start; any exception, including cancellation, ends the job
     * and is only logged.
     */
    fun start(onQosGuardFail: (Float, Float, Boolean) -> Unit) {
        runningJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                delay(10_000L)
                looper(onQosGuardFail)
            } catch (e: Exception) {
                NoLog.e("QosGuard", { " start job exception" }, e)
            }
        }
    }

    suspend fun looper(onResult: (Float, Float, Boolean) -> Unit) {
        // Throws if the host is null; under start this is caught and logged, so the guard stops.
        val testHost = proxy.host!!
        val testPort = proxy.port
        // The tracker is sized to twice the host count (38) and kept across rounds, so its rates
        // span more than one round.
        val qos = Qos(testHost, testPort, testHostList.size * 2)
        // compareAndSet(true, true) changes nothing and only checks that the flag is still true.
        if (running.compareAndSet(true, true)) {
            var area = testQuality(qos, this::try2UpdateQosObservers, onResult)
            while (true) {
                val qosDropRatePercentage = area[0]
                val qosNoiseRatePercentage = area[1]
                val networkAvailable = area[2] == 1f
                if (running.get()) {
                    // testQuality returns the error rate at index 0 and the drop rate at index 1,
                    // so the callback gets the drop rate first, as it does from the probes; an
                    // early return of 0, 1, 1 reaches it as 1, 0, true.
                    onResult(qosNoiseRatePercentage, qosDropRatePercentage, networkAvailable)
                }
                if (running.compareAndSet(true, true)) {
                    area = testQuality(qos, this::try2UpdateQosObservers, onResult)
                } else {
                    break
                }
            }

        }
        NoLog.e("QosGuard") { " dnsguard looper return" }
    }

    /**
     * Runs one round and returns the error rate, the drop rate and 1 or 0 for network
     * availability; without an outbound network or a proxy host it returns 0, 1, 1 at once.
     */
    suspend fun testQuality(
        qos: Qos,
        onProbe: (onResult: (Float, Float, Boolean) -> Unit, Float, Float, Boolean) -> Unit,
        onResult: (Float, Float, Boolean) -> Unit
    ): List<Float> {
        try {
            val hasNetwork = hasOutboundNetwork()
            if (!hasNetwork) {
                //assume network available
                return listOf(0f, 1f, 1f)
            }
        } catch (e: Exception) {
            // A failure while checking networks is handled the same way as having no network.
            NoLog.e("QosGuard", { "no out bounded network" }, e)
            return listOf(0f, 1f, 1f)
        }
        if (proxy.host == null) {
            //assume network available
            return listOf(0f, 1f, 1f)
        }
        // With 19 hosts, step is (20000 - 3000) / 19, about 894.7 ms, so the last probe waits at
        // most about 16105 + 2999 ms; with its 20 s padding, a round runs for roughly 36 to 39 s.
        val count = testHostList.size
        var networkAvailable = true
        val periodMillis = 20_000
        val allTasks = ArrayList<Deferred<Unit>>()
        // The round's tasks are children of the caller's job, so cancelling the guard ends them.
        val roundScope = CoroutineScope(coroutineContext)
        testHostList.shuffle()


        for (index in 0 until count) {
            val defer = roundScope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                val startRatio = index.toFloat() / count
                // spread the probes over the period, with up to 3 seconds of jitter
                val step = (periodMillis.toFloat() - 3000) / count
                delay((index * step).toLong() + Random.nextInt(3000))
                val beforeMillis = System.currentTimeMillis()
                var testBuffer: ByteBuffer = getBufferPool()!!.borrowObject()
                // A random non-negative id ties this probe to the tracker: packetSent before
                // forwarding, then packetOk or packetFail.
                val sendId = Random.nextLong(Long.MAX_VALUE)
                try {
                    testBuffer.clear()
                    val testHost = "www.google.com"
                    val question = Record.newRecord(
                        Name.fromString("$testHost."),
                        Type.A,
                        DClass.IN,
                        120//120 seconds
                    )
                    val packet = Message.newQuery(question)
                    testBuffer.put(packet.toWire())
                    qos.packetSent(sendId)
                    // A child of this probe that reports the tracker's current rates 3 s after
                    // sending, whatever this probe's outcome; it is cancelled with the round.
                    launch {
                        delay(3000)
                        onProbe(onResult, qos.getLruDropRate(), qos.getLruErrorRate(), networkAvailable)
                    }
                    // A timeout raises TimeoutCancellationException, which is a
                    // CancellationException, so the catch records neither ok nor fail for that
                    // probe.
                    testBuffer = withTimeout(10_000) {
                        forward(testBuffer, socks5Server, false)
                    }
                    // Keeps the unread bytes, then rewinds to 0 so Message parses from the start of the
                    // reply.
                    testBuffer.compact()
                        .flip()
                    testBuffer.position(0)
                    // Parsing throws on a malformed reply, which counts as a failed packet; the
                    // parsed message itself is discarded.
                    Message(testBuffer)
                    qos.packetOk(sendId)
                } catch (io: Exception) {
                    if (io !is CancellationException) {
                        qos.packetFail(sendId)
                        NoLog.e("QosGuard", { "packet fail" }, io)
                    }
                } finally {
                    // forward returns the buffer it was given, so the borrowed buffer goes back to
                    // the pool.
                    getBufferPool()?.returnObject(testBuffer)
                }
                // Pads each probe to a full 20 s period from its send, however fast the reply came;
                // the round waits for every task, so it lasts until the last probe's period ends.
                val remaining = maxOf(periodMillis - (System.currentTimeMillis() - beforeMillis), 0L)
                delay(remaining)
            }
            allTasks.add(defer)
        }

        // One lazy task per Android network, added to the same list; awaitAll starts every lazy
        // task, so probes and network checks run together.
        val connectivityManager = Utils.getConnectivityManager(context)
        val allNetworks = connectivityManager?.allNetworks ?: emptyArray()
        val allNetworkCount = allNetworks.size
        val testFailCount = AtomicInteger(0)
        allNetworks.forEach { currentNetwork ->
            val defer = roundScope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                val now = System.currentTimeMillis()
                try {
                    NoLog.e("QosGuard") { " start find test vpn host on network=${currentNetwork}" }
                    val dnsHost = currentNetwork.getByName(Constants.getNoiseHost())
                    val networkFindSuccess = dnsHost.hostAddress == "172.19.0.3"
                    if (!networkFindSuccess) {
                        throw IllegalArgumentException("not the correct dns ip")
                    }
                    NoLog.e("QosGuard") { " find test vpn host on network=${currentNetwork} and host=${dnsHost.hostName} address=${dnsHost.hostAddress}" }
                    // A single success sets the flag back to true; it starts as true each round,
                    // so with zero networks it stays true.
                    networkAvailable = true
                } catch (e: Exception) {
                    NoLog.e("QosGuard") { " find test vpn host on network=${currentNetwork} error time=${System.currentTimeMillis() - now}" }
                    val failCount = testFailCount.incrementAndGet()
                    // The flag turns false only when every network has failed, e.g. with two
                    // networks the second failure gives 2 >= 2.
                    if (failCount >= allNetworkCount) {
                        networkAvailable = false
                    }
                }
                val remaining = maxOf(periodMillis - (System.currentTimeMillis() - now), 0L)
                delay(remaining)
            }
            allTasks.add(defer)
        }
        // The round ends when every task has ended.
        allTasks.awaitAll()
        // Whatever qos.end() returns is written to the log.
        NoLog.e("QosGuard") { qos.end() }
        return listOf(
            qos.getLruErrorRate(),
            qos.getLruDropRate(),
            if (networkAvailable) 1f else 0f
        )
    }

}
