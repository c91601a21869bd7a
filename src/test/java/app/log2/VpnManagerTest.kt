package app.log2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.config.AppEnvironment
import app.config2.ApiUrls
import app.connection.AppConfigStore
import com.miderex.core.Constants
import com.miderex.core.IVpnServiceInterface
import com.miderex.core.LocalPeers
import com.miderex.core.ShadowLocalSocket
import com.miderex.core.ShadowTunBuilder
import com.miderex.core.model.Proxy
import com.free.vpn.norderel.VpnAppService
import com.miderex.sdk.DemoService
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.model.Server
import com.miderex.sdk.db.AppDatabase
import com.miderex.sdk.net.NetworkRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import standin.StandInServer
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The SDK's jobs through VpnManager with the app's VpnAppService, behind the signature check, the service
 * driven as Android would: its bind answered in-process and each intent the SDK sends handed to onStartCommand.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowLocalSocket::class])
class VpnManagerTest {
    companion object {
        // install() runs its body once a process; the check ends it, as for any unsigned copy.
        private val refusal: Throwable? by lazy {
            val app = RuntimeEnvironment.getApplication()
            runCatching { VpnManager.install(app, DemoService::class.java, ConfigBuilder()) }.exceptionOrNull()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val peers = LocalPeers()
    private val server = StandInServer("127.0.0.1", peers.ssPort, LocalPeers.METHOD, LocalPeers.PASSWORD).start(0)
    private lateinit var service: VpnAppService
    private lateinit var binder: IVpnServiceInterface
    private val actions = ArrayList<String>()
    private val selected = ArrayList<Server>()
    private var startId = 0

    @Before
    fun setUp() {
        refusal
        ApiUrls.localServer = server.url()
        ShadowVpnService.setPrepareResult(null)
        // What install does after the check.
        installed(true)
        AppEnvironment.getInstance().attachContext(app).initPreferences(app)
        NetworkRepository.getInstance()
        VpnRepository.getInstance().setVpnServiceClassFromClass(VpnAppService::class.java)
        AppConfigStore.servers = null
        AppConfigStore.lastFetchTime = null

        service = Robolectric.setupService(VpnAppService::class.java)
        service.applicationInfo.nativeLibraryDir = File("../stubs/native").canonicalPath
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.forEach { network ->
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        }
        val serviceBinder = service.onBind(Intent(Constants.VPN_SERVICE_ACTION_BIND))
        binder = IVpnServiceInterface.Stub.asInterface(serviceBinder)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnAppService::class.java), serviceBinder)

        VpnManager.registerConnectingListener(object : VpnConnector {
            override fun connect(selected: Server, dropRate: Float?, errorRate: Float?, tcpFailRate: Float?) {}
            override fun disconnect() {}
            override fun reconnect() {}
            override fun observeState(state: Channel<Boolean>) {}
        })
        VpnManager.registerVpnStatusListener(object : VpnEventListener {
            override fun onServerSelected(server: Server) { selected.add(server) }
            override fun onVpnStatusUpdate(upload: Long?, download: Long?, duration: String?, ping: Int?, ip: String?,
                                           packetLoss: Int?, specialFlag: Boolean?, selectedFlag: Long) {}
            override fun onActionChanged(action: String) { actions.add(action.substringAfterLast('.')) }
            override fun onConnectionClosed(startTime: Long?, endTime: Long?, upload: Long?, download: Long?, duration: String?,
                                            ping: Int?, ip: String?, packetLoss: Int?, specialFlag: Boolean?, closeReason: Int, selectedFlag: Long) {}
        })
        runUntil("bound") { VpnRepository.getInstance().runningState == 0 }
    }

    @After
    fun tearDown() {
        if (binder.runningState == 2) {
            VpnManager.disconnect(app)
            runUntil("stopped") { binder.runningState == 0 }
        }
        // The service goes away with the test, as when its process ends.
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(ComponentName(app, VpnAppService::class.java)) }
        peers.close()
        server.stop()
        ApiUrls.localServer = null
    }

    /** Runs the main looper and hands the service the intents sent to it until [done]. */
    private fun runUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!done()) {
            assertTrue("$what: actions $actions, state ${binder.runningState}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, ++startId) }
            Thread.sleep(20)
        }
    }

    private fun connect(config: ConnectionConfig) {
        VpnManager.connect(app, config)
        runUntil("connected") { "ACTION_VPN_SUCCESS" in actions }
    }

    private fun installed(value: Boolean) = VpnManager::class.java.getDeclaredField("installed")
        .apply { isAccessible = true }.let { (it.get(VpnManager) as java.util.concurrent.atomic.AtomicBoolean).set(value) }

    @Test
    fun installRefusesWithTheCheckInForce() {
        assertTrue(refusal.toString(), refusal is IllegalStateException && refusal!!.message!!.endsWith("check signature failed!"))
        // a second try is checked again
        installed(false)
        assertEquals(refusal!!.message, runCatching { VpnManager.install(app, DemoService::class.java, ConfigBuilder()) }.exceptionOrNull()?.message)
    }

    @Test
    fun connectReachesTheConnectedState() {
        connect(ConnectionConfig.Builder(1).build())

        assertEquals(2, binder.runningState)
        assertTrue(VpnRepository.getInstance().isConnected())
        assertEquals(listOf("ACTION_VPN_CONNECTING", "ACTION_FETCH_SERVERS", "ACTION_ESTABLISH_SERVICE"), actions.take(3))
        // the best rated free server of the stand-in list
        runUntil("server selected") { selected.isNotEmpty() }
        assertEquals(201, selected.single().serverId)
    }

    @Test
    fun disconnectReturnsToDisconnected() {
        connect(ConnectionConfig.Builder(1).build())

        VpnManager.disconnect(app)

        runUntil("stopped") { binder.runningState == 0 && "ACTION_VPN_STOP" in actions }
        assertFalse(VpnRepository.getInstance().isConnected())
        // the disconnect record is stored with all its keys
        val dao = AppDatabase.getInstance(app).logDao()
        fun records(): List<String> {
            var blocks = emptyList<String>()
            thread { blocks = dao.getRecentLogs(50).filter { it.url == "disconnect" }.map { it.block } }.join()
            return blocks
        }
        runUntil("disconnect record") { records().isNotEmpty() }
        val record = JSONObject(records().single())
        assertEquals(setOf("u", "cc", "a", "c", "v", "s", "d", "p", "tt", "rt", "mt", "mr"), record.keys().asSequence().toSet())
        assertEquals(201, record.getInt("v"))

        // a disconnect with nothing connected starts nothing
        actions.clear()
        VpnManager.disconnect(app)
        val idle = System.currentTimeMillis() + 2_000
        runUntil("idle") { System.currentTimeMillis() > idle }
        assertEquals(0, binder.runningState)
        assertFalse(actions.toString(), "ACTION_VPN_CONNECTING" in actions)
    }

    @Test
    fun changeServerWhileConnectedMovesToTheNewServer() {
        connect(ConnectionConfig.Builder(1).build())
        runUntil("server selected") { selected.isNotEmpty() }

        val newYork = Server(1, "New York", "United States", "US", false, 101, null, null)
        VpnManager.changeServer(app, ConnectionConfig.Builder(3).withCity(newYork).build())

        runUntil("moved") { selected.size == 2 && binder.runningState == 2 }
        assertEquals(listOf(201, 102), selected.map { it.serverId })
    }

    @Test
    fun splitTunnelAppsReachTheServiceBuilder() {
        val other = "org.example.browser"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = other
            applicationInfo = ApplicationInfo().apply { packageName = other }
        })

        VpnManager.setSplitTunnelApps(arrayListOf(other))
        connect(ConnectionConfig.Builder(1).build())

        assertTrue(ShadowTunBuilder.last!!.disallowed.contains(other))
    }

    @Test
    fun udpQosAnswersAndNoLongerKeepsTheRequest() {
        val repository = VpnRepository.getInstance()
        val pending = repository.qosRequests.size
        val proxy = Proxy(host = "127.0.0.1", port = peers.ssPort, pass = LocalPeers.PASSWORD, method = LocalPeers.METHOD)

        val qos = runBlocking { withTimeout(60_000) { repository.getUdpQos(listOf(proxy)).first() } }

        assertEquals("127.0.0.1", qos.single().host)
        assertEquals(pending, repository.qosRequests.size)
    }
}
