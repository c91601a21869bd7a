/*
 * testQos drives one measurement: it launches the start step and joins it, requires the connection
 * check to pass, then runs one DNS probe per entry of testHostList, three staggered HTTP 204
 * probes and one status probe side by side, and closes in its finally block whatever happened.
 * start runs the process under the pool key in name and launches looper, which answers the
 * process's protect requests on protectedFile until running is cleared. forward and forwardHttp
 * carry probe traffic through socks5Server on non-blocking channels, waiting on monitor and capped
 * at 3000 ms each. closeBlock clears running, wakes the looper, closes the pool and, only when it
 * was created here, the monitor.
 */
package com.miderex.core.proxy

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.system.Os
import app.vpn.coroutines.logging.Http204FailLog
import app.vpn.coroutines.logging.StatusFailLog
import com.miderex.core.BaseVpnService
import com.miderex.core.dns.AdDomainManager
import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.dns.DnsOverSocks5
import com.miderex.core.dns.Qos
import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.model.DynamicConfig
import com.miderex.core.model.Proxy
import com.miderex.core.net.HttpOverSocks5
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.random.Random

/**
 * Measures a proxy before it is used: starts a separate ss-local for it on a free local port, then
 * sends DNS queries (SOCKS5 UDP), HTTP 204 requests and a status.json request through it.
 * testQos gives [DNS error rate, DNS drop rate, HTTP failure rate, mean DNS time in ms (-1 when no
 * query was answered), server status (1 up, 0 down or not reached)] and, for "us" proxies, the
 * ad hosts' addresses.
 */
class LocalProxyQosServer(
    private val vpnService: BaseVpnService,
    private val context: Context,
    val proxy: Proxy,
    monitor: ChannelMonitor?,
    dispatcher: CoroutineDispatcher?
) {
    interface Task {
        suspend fun run()
    }

    /**
     * True only when no monitor was passed in; closeBlock closes the monitor only in that case, so
     * a monitor passed in by the caller is left open.
     */
    private val ownMonitor = monitor == null
    val monitor: ChannelMonitor = monitor ?: ChannelMonitor()
    val dispatcher: CoroutineDispatcher = dispatcher ?: Dispatchers.IO
    /**
     * Both counters are keyed on the proxy's host and port; tcpQos is fed by the 204 and status
     * probes and gives the third result value, while dnsQos gives the first two.
     */
    val tcpQos = Qos(proxy.host ?: "", proxy.port)
    val dnsQos = Qos(proxy.host ?: "", proxy.port)
    /**
     * Opens a server socket on port 0 so the system picks a free port, closes it at once and keeps
     * the number for ss-local's -l argument, the socket file name and the pool name.
     */
    private val port = ServerSocket(0, 1, null).use { it.localPort }
    val socks5Server: SocketAddress = InetSocketAddress(DynamicConfig.localSocks5Address, port)
    /**
     * The port in the file name gives each instance its own socket path.
     */
    val protectedFile = File(Utils.dir(context), "qos_protect_$port")
    private val remoteDns = DnsOverSocks5(DynamicConfig.remoteDnsAddress, DynamicConfig.remoteDnsPort)
    private val pool = GuardedProcessPool { NoLog.e("TestQos", { "qos ss-local failed" }, it) }
    /**
     * Pool key used by start for both pool.start and pool.guard, so the two calls must use this
     * same string.
     */
    private val name = "libabcd.so qos $port"
    /**
     * Cleared by closeBlock; looper checks it before and after each accept.
     */
    private val running = AtomicBoolean(true)
    var guard: GuardedProcessPool.Guard? = null
    var startJob: Job? = null

    /** DNS probes: ten common names, then for "us" proxies the ad hosts whose addresses are kept. */
    val testHostList: List<String> = listOf(
        "www.google.com", "www.youtube.com", "www.facebook.com", "www.instagram.com", "www.wikipedia.org",
        "www.amazon.com", "www.twitter.com", "www.whatsapp.com", "www.yahoo.com", "www.bing.com"
    ) + if (proxy.abbreviation.equals("us", ignoreCase = true)) AdDomainManager.INSTANCE.allHost else emptyList()

    suspend fun testQos(): Pair<List<Float>, HashMap<String, String>?> {
        val map = HashMap<String, String>()
        try {
            // The start job is joined before the connection check, so the process has been
            // launched before the SOCKS5 port is tried; if the check fails, the IOException skips
            // every probe but the finally block still runs.
            startJob = GlobalScope.launch(dispatcher) { StartServerCoroutine(this@LocalProxyQosServer).run() }
            startJob?.join()
            if (!ConnectJob(this, 3000)()) throw IOException("ss-local for ${proxy.host} did not start")
            // Pacing interval in ms: the HTTP and status probes delay until this much time has
            // passed, so each of them takes at least this long.
            val timeout = 2000
            val counter = AtomicInteger()
            val times = ConcurrentLinkedQueue<Int>()
            var status = 0f
            // coroutineScope returns only after every launched probe has finished, so map, times
            // and status are final when the result is built.
            coroutineScope {
                testHostList.indices.forEach { index ->
                    launch(dispatcher) {
                        // Each DNS probe gets its index into testHostList and the list size and
                        // shares map, counter and times with the other probes.
                        DnsProbeCoroutine(index, this@LocalProxyQosServer, testHostList.size, timeout, map, counter, times,
                            Ref.ObjectRef<Any>()).invokeSuspend()
                    }
                }
                // One start time shared by all three 204 probes, so each one pads to 2000 ms after
                // this moment, not after its own staggered start.
                val start = System.currentTimeMillis()
                repeat(3) { index ->
                    launch(dispatcher) { Http204Probe(timeout, start, index, 3) }
                }
                // status is written inside this coroutine and read only after the scope has joined
                // it.
                launch(dispatcher) { status = StatusJsonProbe(timeout) }
            }
            NoLog.e("TestQos", QosSummary(this))
            // For example, answer times of 100 and 300 ms give a mean of 200f; an empty queue
            // gives -1f, and an empty map is returned as null.
            return Pair(listOf(dnsQos.getErrorRate(), dnsQos.getTotalDropRate(), tcpQos.getErrorRate(),
                if (times.isEmpty()) -1f else times.average().toFloat(), status),
                if (map.isEmpty()) null else map)
        } finally {
            // Runs on success, on failed startup and on any thrown exception, so teardown happens
            // on every path.
            CloseCoroutine(this).invoke(GlobalScope)
        }
    }

    /** Starts the protect looper and this proxy's ss-local. */
    suspend fun start() {
        // Removes a leftover socket file so that looper can bind the path again.
        protectedFile.delete()
        // The looper is launched and not awaited, so start returns while it keeps serving until
        // closeBlock clears running.
        GlobalScope.launch(dispatcher) { ProtectWorkerCoroutine(this@LocalProxyQosServer).invokeSuspend() }
        val nativeDir = context.applicationInfo.nativeLibraryDir
        // Unlike LocalTcpServer's command, this one has no -S, -D or --acl and listens on the free
        // port found above rather than the configured SOCKS5 port.
        val cmd = arrayListOf(
            File(nativeDir, "libabcd.so").absolutePath,
            "-p", "${proxy.port}", "-s", proxy.host ?: "", "-k", proxy.pass ?: "", "-m", proxy.method ?: "",
            "-b", DynamicConfig.localSocks5Address, "-l", "$port", "-t", "60", "-u",
            "--protect_path", protectedFile.absolutePath, "-V", "--mtu", "1500"
        )
        if (proxy.old) cmd.add("-O")
        // else-if means obfs wins: when both flags are set, only the libff.so plugin is added.
        if (proxy.obfs) cmd.addAll(listOf("--plugin", File(nativeDir, "libff.so").absolutePath, "--plugin-opts", proxy.obfsParam ?: ""))
        else if (proxy.v2ray) cmd.addAll(listOf("--plugin", File(nativeDir, "libvv.so").absolutePath, "--plugin-opts", proxy.v2rayParam ?: ""))
        pool.start(name, cmd, context)
        guard = pool.guard(name)
    }

    /**
     * Serves this ss-local's protect socket: each request brings a socket descriptor, which is
     * protected from the VPN; the reply is 0, or -1 when protect failed.
     */
    suspend fun looper() {
        val localSocket = LocalSocket()
        // Binding a plain LocalSocket to the filesystem path and wrapping its descriptor gives a
        // server socket in the FILESYSTEM namespace.
        localSocket.bind(LocalSocketAddress(protectedFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
        val serverSocket = LocalServerSocket(localSocket.fileDescriptor)
        try {
            while (running.get() && coroutineContext.isActive) {
                // accept blocks, so cancelling the coroutine alone does not end the loop;
                // closeBlock's dummy connect wakes it, and the running check below then exits.
                val client = serverSocket.accept() ?: break
                if (!running.get()) {
                    client.close()
                    break
                }
                client.use {
                    // Reads one byte, which is how the descriptor sent alongside it becomes
                    // available through ancillaryFileDescriptors.
                    it.inputStream.read()
                    val descriptor = it.ancillaryFileDescriptors?.firstOrNull()
                    // A message without a descriptor, or a protect call that returns false, is
                    // counted as failure and answered with -1.
                    val success = descriptor?.let { fd -> vpnService.protect(ProtectWorker.fdInt(fd)) } ?: false
                    // Closes this process's copy of the received descriptor once protect is done;
                    // android.system.Os needs API 21.
                    if (descriptor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) safeAction { Os.close(descriptor) }
                    // A client that has gone already gets no reply; the loop goes on.
                    safeAction { it.outputStream.write(if (success) 0 else -1) }
                }
                // Lets cancellation and other coroutines on the dispatcher run between clients.
                yield()
            }
        } finally {
            // The server socket is closed before the bound LocalSocket whose descriptor it wraps.
            serverSocket.close()
            localSocket.close()
        }
    }

    /** Runs action, logging instead of throwing when it fails. */
    fun safeAction(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            NoLog.e("TestQos", SafeActionLogMessage, e)
        }
    }

    /**
     * Order matters: running is cleared first, then a connect to the socket path wakes looper's
     * accept so it sees running false and exits, and only after that is the pool closed, with the
     * monitor closed last.
     */
    suspend fun CoroutineScope.closeBlock() {
        running.set(false)
        safeAction {
            // If nothing is listening any more, the connect fails and safeAction only logs it.
            LocalSocket().use { it.connect(LocalSocketAddress(protectedFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM)) }
        }
        pool.close(this)
        CloseDropRateCoroutine(CloseCoroutine(this@LocalProxyQosServer)).run()
        if (ownMonitor) monitor.close(dispatcher).join()
    }

    /**
     * Sends the DNS query in buffer through the SOCKS5 server and puts the reply in the same
     * buffer, its position at the reply.
     */
    suspend fun forward(buffer: ByteBuffer, server: SocketAddress, tcp: Boolean): ByteBuffer = withTimeout(3000) {
        // flip makes the query written so far readable from position 0 up to its end.
        buffer.flip()
        if (!tcp) {
            DatagramChannel.open().use { channel ->
                channel.configureBlocking(false)
                monitor.wait(channel, SelectionKey.OP_WRITE)
                // A send of 0 bytes means the datagram was not queued, and check then throws
                // IllegalStateException.
                check(channel.send(remoteDns.udpWrap(buffer), server) > 0)
                buffer.clear()
                while (true) {
                    monitor.wait(channel, SelectionKey.OP_READ)
                    // In non-blocking mode receive returns null when nothing is waiting, and any
                    // sender other than server also fails this test; in both cases the buffer is
                    // reset and the loop waits again.
                    if (channel.receive(buffer) == server) break
                    buffer.clear()
                }
                buffer.flip()
                remoteDns.udpUnwrap(buffer)
            }
        } else {
            SocketChannel.open().use { channel ->
                channel.configureBlocking(false)
                channel.connect(server)
                val packet = remoteDns.tcpWrap(buffer)
                // finishConnect returns false until the non-blocking connect has completed;
                // between tries the code waits on OP_CONNECT.
                while (!channel.finishConnect()) monitor.wait(channel, SelectionKey.OP_CONNECT)
                // A write of 0 means the socket buffer is full, so the code waits for OP_WRITE
                // until the packet is drained.
                while (channel.write(packet) >= 0 && packet.hasRemaining()) monitor.wait(channel, SelectionKey.OP_WRITE)
                buffer.clear()
                remoteDns.tcpUnwrap(buffer, { channel.read(it) }, { monitor.wait(channel, SelectionKey.OP_READ) })
            }
        }
        buffer
    }

    /**
     * Sends an HTTP request to host:port through the SOCKS5 server and returns the response
     * (headers and a body of Content-Length bytes, or what came before the server closed).
     */
    suspend fun forwardHttp(host: String?, port: Int, request: ByteBuffer?, socks: SocketAddress?): ByteBuffer = withTimeout(3000) {
        // A null host, request or socks address throws IllegalArgumentException, which the probes
        // count as a failure.
        val socks5 = HttpOverSocks5(requireNotNull(host), port)
        // Responses are capped at 4096 bytes; reading stops once the buffer is full.
        val buffer = ByteBuffer.allocate(4096)
        SocketChannel.open().use { channel ->
            channel.configureBlocking(false)
            channel.connect(requireNotNull(socks))
            val packet = socks5.wrap(requireNotNull(request))
            while (!channel.finishConnect()) monitor.wait(channel, SelectionKey.OP_CONNECT)
            while (channel.write(packet) >= 0 && packet.hasRemaining()) monitor.wait(channel, SelectionKey.OP_WRITE)
            socks5.unwrap(buffer, { channel.read(it) }, { ChannelWaiter(channel, this@LocalProxyQosServer, socks, buffer).invoke() })
            // Keeps reading until isComplete sees the whole body, the buffer fills, or the server
            // closes (read returns -1); a read of 0 means no data yet, so it waits.
            while (!isComplete(buffer) && buffer.hasRemaining()) {
                val read = channel.read(buffer)
                if (read < 0) break
                if (read == 0) ChannelWaiter(channel, this@LocalProxyQosServer, socks, buffer).invoke()
            }
        }
        buffer.flip()
        buffer
    }

    /**
     * Decodes the bytes read so far with the default charset and compares position with header end
     * plus Content-Length: a blank line at index 100 with Content-Length 20 needs position 124.
     * Without a Content-Length header the length is 0, so the response counts as complete once the
     * blank line arrives.
     */
    private fun isComplete(buffer: ByteBuffer): Boolean {
        val text = String(buffer.array(), 0, buffer.position())
        val end = text.indexOf("\r\n\r\n")
        if (end < 0) return false
        val length = Regex("(?i)content-length: *(\\d+)").find(text.substring(0, end))?.groupValues?.get(1)?.toInt() ?: 0
        return buffer.position() >= end + 4 + length
    }

    /**
     * Gets /status.json from the proxy host on port 800 through the SOCKS5 server and returns 1f
     * for "status":1 and 0f for "status":0. Spaces are stripped first, so "status": 1 also
     * matches. Any other body or any exception counts as a TCP failure and also returns 0f.
     */
    private suspend fun StatusJsonProbe(interval: Int): Float {
        var ret = 0f
        val start = System.currentTimeMillis()
        val httpHeader =
            "GET /status.json HTTP/1.1\r\nHost: ${proxy.host!!}\r\nUser-Agent: LightSailRuntime/${Random.nextLong(10000000)}\r\nAccept: */*\r\n\r\n"
        try {
            tcpQos.packetSent()
            val result = forwardHttp(
                proxy.host!!, 800, ByteBuffer.wrap(httpHeader.toByteArray()), socks5Server
            )
            val string = String(
                result.array(), result.position(), result.limit() - result.position()
            )
            if (string.replace(" ", "").contains("\"status\":1")) {
                tcpQos.packetOk()
                ret = 1f
            } else if (string.replace(" ", "").contains("\"status\":0")) {
                ret = 0f
                tcpQos.packetOk()
            } else {
                throw IllegalStateException("not a valid status json -> $string")
            }
            NoLog.e("TestQos") {
                "forwardHttp result = $string"
            }
        } catch (e: Exception) {
            tcpQos.packetFail()
            NoLog.e("TestQos", StatusFailLog, e)
        }
        // Pads to at least interval ms from this probe's own start: finishing after 700 ms of 2000
        // delays another 1300 ms.
        delay(max(0L, interval - (System.currentTimeMillis() - start)))
        return ret
    }

    private suspend fun Http204Probe(
        interval: Int, start: Long, index: Int, count: Int
    ) {
        // Stagger the probe start across the interval
        val step = interval.toFloat() / count / 2
        // With interval 2000 and count 3 the step is 333.33, so probes 0, 1 and 2 start after 0,
        // 333 and 666 ms.
        delay((index * step).toLong())
        val httpHeader =
            "GET /generate_204 HTTP/1.1\r\nHost: ${DynamicConfig.probeHost}\r\nUser-Agent: LightSailRuntime/${Random.nextLong(10000000)}\r\nAccept: */*\r\ncache-control: no-cache\r\n\r\n"
        try {
            tcpQos.packetSent()
            val result = forwardHttp(
                DynamicConfig.probeHost, DynamicConfig.probePort, ByteBuffer.wrap(httpHeader.toByteArray()), socks5Server
            )
            val string = String(
                result.array(), result.position(), result.limit() - result.position()
            )
            // Success means only that the response text contains "204" somewhere.
            if (string.contains("204")) {
                tcpQos.packetOk()
            } else {
                throw IllegalStateException("not a valid http 204 response -> $string")
            }
        } catch (e: Exception) {
            // A timeout from forwardHttp ends up here too and is counted as a failure.
            tcpQos.packetFail()
            NoLog.e("TestQos", Http204FailLog, e)
        }
        delay(max(0L, interval - (System.currentTimeMillis() - start)))
    }
}
