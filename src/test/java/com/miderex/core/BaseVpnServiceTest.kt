package com.miderex.core

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.miderex.core.analyse.Traffic
import com.miderex.core.dns.ChannelMonitor
import com.miderex.core.dns.Qos
import com.miderex.core.model.DynamicConfig
import com.miderex.core.model.Proxy
import com.miderex.core.model.ProxyQos
import com.miderex.core.proxy.LocalProxyQosServer
import com.miderex.core.proxy.QosGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowLocalSocket::class, ShadowNetworkLookup::class])
class BaseVpnServiceTest {
    private lateinit var peers: LocalPeers
    private lateinit var service: TestVpnService
    private lateinit var binder: IVpnServiceInterface
    /**
     * Listener callbacks arrive on service threads; blocking queues hand them to the test thread
     * in order.
     */
    private val states = LinkedBlockingQueue<Int>()
    private val closed = LinkedBlockingQueue<Int>()
    private val qos = LinkedBlockingQueue<List<ProxyQos>>()

    @Before
    fun setUp() {
        peers = LocalPeers()
        // The user has allowed the VPN.
        ShadowVpnService.setPrepareResult(null)
        service = Robolectric.setupService(TestVpnService::class.java)
        // Points the service at the built native files, so ss-local and libbcde.so start as real
        // child processes.
        service.applicationInfo.nativeLibraryDir = File("../stubs/native").canonicalPath
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every network gets the Wi-Fi transport, so whichever network the service checks has a
        // transport type.
        cm.allNetworks.forEach { network ->
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        }
        // Binds with the same action clients use, so the binder is the one the service returns to
        // them.
        binder = IVpnServiceInterface.Stub.asInterface(service.onBind(Intent(Constants.VPN_SERVICE_ACTION_BIND)))
        binder.register(object : SimpleRunningStateListener() {
            override fun onRunningStateChange(state: Int) {
                states.add(state)
            }

            override fun onConnectionClosed(traffic: Traffic?, proxy: Proxy?, type: Int, time: Long) {
                closed.add(type)
            }

            override fun onQosResult(key: String?, qos: MutableList<ProxyQos>?) {
                this@BaseVpnServiceTest.qos.add(qos.orEmpty())
            }
        })
    }

    @After
    fun tearDown() {
        // Disconnects only a connected service, since disconnect() waits for STOPPED.
        if (binder.runningState == BaseVpnService.RUNNING_STATE_CONNECTED) disconnect()
        peers.close()
    }

    private fun proxy(port: Int = peers.ssPort) =
        Proxy(host = "127.0.0.1", port = port, pass = LocalPeers.PASSWORD, method = LocalPeers.METHOD)

    private fun awaitState(expected: Int) {
        // States seen before the expected one are skipped. The 20 s limit applies to the whole
        // wait, not to each state.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            val state = states.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("state $expected not reached, now ${binder.runningState}")
            if (state == expected) return
        }
    }

    private fun connectIntent() = Intent(Constants.VPN_SERVICE_ACTION_CONNECT)
        .putParcelableArrayListExtra(Constants.KEY_BUNDLE_VPN_PROXY_LIST, arrayListOf(proxy()))

    private fun connect() {
        service.onStartCommand(connectIntent(), 0, 1)
        awaitState(BaseVpnService.RUNNING_STATE_CONNECTED)
        val deadline = System.currentTimeMillis() + 10_000
        // CONNECTED can be reported before tun2socks has the tunnel open, so this polls for up to
        // 10 s.
        while (!tun2socksHoldsTunnel() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue("tun2socks holds the tunnel", tun2socksHoldsTunnel())
    }

    private fun disconnect() {
        service.onStartCommand(Intent(Constants.VPN_SERVICE_ACTION_DISCONNECT), 0, 2)
        awaitState(BaseVpnService.RUNNING_STATE_STOPPED)
    }

    /** The command lines of the processes the connection started. */
    private fun children() = ProcessHandle.current().descendants()
        .map { it.info().commandLine().orElse("") }.toArray().map { it as String }
        .filter { it.contains("ss-local") || it.contains("libbcde.so") }

    /** Whether tun2socks holds the service's current tunnel. */
    private fun tun2socksHoldsTunnel(): Boolean {
        // Compares canonical paths of /proc fd links to tell whether a libbcde.so child has this
        // tunnel open. A null tunfd means there is no tunnel yet.
        val tunnel = File("/proc/self/fd/${service.tunfd?.fd ?: return false}").canonicalPath
        return ProcessHandle.current().descendants().toArray()
            .map { it as ProcessHandle }.filter { it.info().commandLine().orElse("").contains("libbcde.so") }
            .any { process -> File("/proc/${process.pid()}/fd").listFiles().orEmpty().any { it.canonicalPath == tunnel } }
    }

    @Test
    fun connectRelaysThroughTheProxy() {
        connect()

        // Going through the service's SOCKS5 port means the request reaches the HTTP peer only by
        // way of ss-local and ss-server.
        val socks = java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", binder.localSocks5ServerPort))
        Socket(socks).use { socket ->
            socket.soTimeout = 5000
            socket.connect(InetSocketAddress("127.0.0.1", peers.http.address.port))
            socket.getOutputStream().write("GET /hello HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            val response = socket.getInputStream().readBytes().decodeToString()
            // The HTTP/1.0 request makes the server close the connection, so readBytes ends right
            // after the body.
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("hello"))
        }
    }

    @Test
    fun connectIsAcceptedAgainAfterAFailedConnect() {
        // The user has not allowed the VPN yet: no tunnel, the connect fails.
        ShadowVpnService.setPrepareResult(Intent())
        service.onStartCommand(connectIntent(), 0, 1)
        awaitState(BaseVpnService.RUNNING_STATE_CONNECT_FAIL)
        // FAIL is followed by STOPPED. Waiting for both leaves the service idle before the next
        // command.
        awaitState(BaseVpnService.RUNNING_STATE_STOPPED)

        // The SDK's connect replaces any other VPN first.
        ShadowVpnService.setPrepareResult(null)
        service.onStartCommand(Intent(Constants.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN), 0, 2)
        awaitState(BaseVpnService.RUNNING_STATE_REPLACE_SUCCESS)
        awaitState(BaseVpnService.RUNNING_STATE_STOPPED)
        connect()
    }

    @Test
    fun connectWithoutProxiesFailsAndTheNextOneConnects() {
        // The intent carries no proxy list extra at all.
        service.onStartCommand(Intent(Constants.VPN_SERVICE_ACTION_CONNECT), 0, 1)
        awaitState(BaseVpnService.RUNNING_STATE_CONNECT_FAIL)
        awaitState(BaseVpnService.RUNNING_STATE_STOPPED)

        connect()
    }

    @Test
    fun connectWhoseProcessesCannotStartStopsAndTheNextOneConnects() {
        // The app's native executables are missing.
        val nativeDir = service.applicationInfo.nativeLibraryDir
        // An empty directory makes starting the native executables fail.
        service.applicationInfo.nativeLibraryDir = Files.createTempDirectory("native").toString()
        service.onStartCommand(connectIntent(), 0, 1)
        awaitState(BaseVpnService.RUNNING_STATE_CONNECT_FAIL)
        awaitState(BaseVpnService.RUNNING_STATE_STOPPED)
        // The stop reason tells this apart from a normal stop.
        assertEquals(BaseVpnService.STOP_REASON_ESTABLISH_ERROR, closed.poll(5, TimeUnit.SECONDS))

        service.applicationInfo.nativeLibraryDir = nativeDir
        connect()
    }

    @Test
    fun reconnectHandsTheNewTunnelToTun2socks() {
        connect()
        disconnect()

        // The second connect gets a new tunnel fd. connect() passes only if tun2socks holds that
        // new fd, not the old one.
        connect()
    }

    @Test
    fun changedAppRulesRebuildTheTunnel() {
        connect()
        val browser = "com.example.browser"
        // Installed so the package name exists on the device before it is excluded from the proxy.
        shadowOf(service.packageManager).installPackage(PackageInfo().apply {
            packageName = browser
            applicationInfo = ApplicationInfo().apply { packageName = browser }
        })
        val tunnel = service.tunfd

        service.onStartCommand(Intent(Constants.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS)
            .putStringArrayListExtra(Constants.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS, arrayListOf(browser)), 0, 2)

        val deadline = System.currentTimeMillis() + 10_000
        // Both must hold at once: a different fd object and tun2socks holding it.
        while (!(service.tunfd !== tunnel && tun2socksHoldsTunnel()) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue("tun2socks holds the new tunnel", service.tunfd !== tunnel && tun2socksHoldsTunnel())
        // The excluded app reaches the tunnel builder as a disallowed app.
        assertEquals(listOf(browser), ShadowTunBuilder.last?.disallowed)
    }

    @Test
    fun dnsQueryIsAnsweredThroughTheProxy() {
        connect()

        val query = Message.newQuery(Record.newRecord(Name.fromString("example.org."), Type.A, DClass.IN)).toWire()
        DatagramSocket().use { socket ->
            socket.soTimeout = 10_000
            socket.send(DatagramPacket(query, query.size, InetAddress.getByName(binder.localDnsServerHost), binder.localDnsServerPort))
            val packet = DatagramPacket(ByteArray(512), 512)
            socket.receive(packet)
            val answers = Message(packet.data.copyOf(packet.length)).getSectionArray(Section.ANSWER)
            // The address can only come from LocalPeers' resolver, reached through the proxy.
            assertEquals(listOf(peers.answer), answers.map { (it as ARecord).address })
        }
    }

    @Test
    fun disconnectStopsProcessesAndServers() {
        connect()
        assertTrue(children().toString(), children().any { it.contains("ss-local") })
        assertTrue(children().toString(), children().any { it.contains("libbcde.so") })

        disconnect()

        assertEquals(BaseVpnService.STOP_REASON_NORMAL, closed.poll(5, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 5000
        // Child processes may exit after STOPPED is reported, so up to 5 s is allowed.
        while (children().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(emptyList<String>(), children())
        // Binding the DNS address succeeds only if the service has released it; the socket is
        // closed right away.
        DatagramSocket(DynamicConfig.localDnsPort, InetAddress.getByName(DynamicConfig.localDnsAddress)).close()
        // The connect must fail because nothing listens on the SOCKS5 port any more.
        assertFalse(runCatching { Socket("127.0.0.1", DynamicConfig.localSocks5Port).close() }.isSuccess)
    }

    @Test
    fun qosAndPingMeasureALiveProxyAndFailADeadOne() {
        peers.startStatusServer()
        // freePort closes its socket, so nothing listens on this port.
        val dead = proxy(LocalPeers.freePort())

        assertTrue(binder.getPing(proxy()) >= 0)
        assertEquals(-2, binder.getPing(dead))

        binder.getQos("live", listOf(proxy(), dead))
        // Results come back in the order the proxies were passed.
        val (live, failed) = qos.poll(60, TimeUnit.SECONDS)!!
        // Live proxy: no errors, no drops, no TCP failures, and status 1 from the status server.
        assertEquals(listOf(0f, 0f, 0f, 1f), listOf(live.errorRate, live.dropRate, live.tcpFailRate, live.status.toFloat()))
        assertTrue(live.toString(), live.dnsPing >= 0)
        // Dead proxy: every probe dropped, every TCP connect failed, no DNS time (-1), and status
        // 0.
        assertEquals(listOf(1f, 1f, -1f, 0f), listOf(failed.dropRate, failed.tcpFailRate, failed.dnsPing, failed.status.toFloat()))
    }

    @Test
    fun pingOfASilentProxyLeavesNoProbeConnecting() {
        // A proxy that never accepts: once its backlog is full, further connects get no answer.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val queued = List(3) { Socket().apply { runCatching { connect(server.localSocketAddress, 500) } } }

            // getPing must give up and return -2 rather than wait on this connect.
            assertEquals(-2, binder.getPing(proxy(server.localPort)))

            // Counts threads still inside LocalPingServer.connect. None may remain within 3 s of
            // the ping returning.
            val connecting = {
                Thread.getAllStackTraces().values.count { trace ->
                    trace.any { it.className == "com.miderex.core.proxy.LocalPingServer" && it.methodName == "connect" }
                }
            }
            val deadline = System.currentTimeMillis() + 3000
            while (connecting() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertEquals(0, connecting())
            queued.forEach { it.close() }
        }
    }

    @Test
    fun qosTestLeavesNoConnectionToItsSsLocal() {
        // A monitor shared by several tests, as QosTestCoroutine has it, stays open after this one.
        val monitor = ChannelMonitor()
        val server = LocalProxyQosServer(service, service, proxy(), monitor, null)
        runBlocking { server.testQos() }

        // The test's own ss-local is stopped after it; a connection to it left open stays in CLOSE_WAIT.
        val port = (server.socks5Server as InetSocketAddress).port
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until the test's own ss-local stops accepting connections.
        while (runCatching { Socket("127.0.0.1", port).close() }.isSuccess && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // Gives any connection left over half a second to settle into its final state.
        Thread.sleep(500)
        val closeWait = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { File(it).readLines().drop(1) }
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it[2].substringAfterLast(':').toInt(16) == port && it[3] == "08" }
        assertEquals(emptyList<List<String>>(), closeWait)
        // The server does not close the shared monitor; the test closes it itself.
        monitor.close(Dispatchers.IO)
    }

    @Test
    fun qosGuardRoundEndsWithItsLastProbe() {
        // No local SOCKS server runs, so each probe waits its 10 s for a reply with a buffer borrowed.
        val guard = QosGuard(service, proxy())
        runBlocking { guard.testQuality(Qos("127.0.0.1", peers.ssPort, 38), { _, _, _, _ -> }, { _, _, _ -> }) }

        // Every buffer a probe borrowed must be back by the time testQuality returns.
        assertEquals(0, guard.getBufferPool()!!.size.get())
    }

    @Test
    fun closingTheQosGuardEndsItsRound() {
        val guard = QosGuard(service, proxy())
        guard.start { _, _, _ -> }
        // The first round starts after 10 s and sends its probes over the next 20 s.
        Thread.sleep(15_000)

        runBlocking { guard.close(this) }
        // Read right after close(): the round must already have returned its buffers, and none may
        // be borrowed 3 s later either.
        val borrowed = guard.getBufferPool()!!.size.get()
        Thread.sleep(3000)
        assertEquals(listOf(0, 0), listOf(borrowed, guard.getBufferPool()!!.size.get()))
    }
}
