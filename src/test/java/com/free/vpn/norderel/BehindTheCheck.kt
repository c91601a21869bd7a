package com.free.vpn.norderel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.common.InitHelper
import app.config.AppEnvironment
import app.config2.ApiUrls
import app.connection.AppConfigStore
import app.log2.VpnManager
import com.miderex.core.Constants
import com.miderex.core.LocalPeers
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.net.NetworkRepository
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import standin.StandInServer
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app as the signature check leaves it (the SDK's install refused), then, through public calls,
 * what install does after the check; a local ss-server and the stand-in server behind it, and the
 * app's VPN service driven as Android would: its bind answered in-process and each intent the SDK
 * sends handed to onStartCommand.
 */
class BehindTheCheck : Closeable {
    val app = RuntimeEnvironment.getApplication()
    private val peers = LocalPeers()
    private val server = StandInServer("127.0.0.1", peers.ssPort, LocalPeers.METHOD, LocalPeers.PASSWORD).start(0)
    val service: VpnAppService
    private var startId = 0

    init {
        ApiUrls.localServer = server.url()
        ShadowVpnService.setPrepareResult(null)
        // the app's own start of the SDK (as a new process has it): refused by the check
        installed(false)
        InitHelper.initVpnSdk()
        assertTrue(InitHelper.getVpnStatus() == -1)
        // what install does after the check
        AppEnvironment.getInstance().attachContext(app).initPreferences(app)
        NetworkRepository.getInstance()
        VpnRepository.getInstance().setVpnServiceClassFromClass(VpnAppService::class.java)
        AppConfigStore.servers = null
        AppConfigStore.lastFetchTime = null
        installed(true)
        // the rest of the app's start of the SDK, now that install has done its part
        InitHelper.initVpnSdk()

        // an installed app is signed; the splash reads its signatures
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("00"))
        service = Robolectric.setupService(VpnAppService::class.java)
        service.applicationInfo.nativeLibraryDir = File("../stubs/native").canonicalPath
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.forEach { network ->
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        }
        val binder = service.onBind(Intent(Constants.VPN_SERVICE_ACTION_BIND))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnAppService::class.java), binder)
    }

    private fun installed(value: Boolean) = VpnManager::class.java.getDeclaredField("installed")
        .apply { isAccessible = true }.let { (it.get(VpnManager) as AtomicBoolean).set(value) }

    /** Runs the main looper, a step of the clock at a time, and hands the service its intents until [done]. */
    fun runUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            pump()
            Thread.sleep(20)
        }
    }

    /** Hands the service the intents sent to it since the last call. */
    fun pump() {
        generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == VpnAppService::class.java.name }
            .forEach { service.onStartCommand(it, 0, ++startId) }
    }

    override fun close() {
        if (VpnRepository.getInstance().isConnected()) {
            VpnManager.disconnect(app)
            runUntil("stopped") { !VpnRepository.getInstance().isConnected() }
        }
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(ComponentName(app, VpnAppService::class.java)) }
        peers.close()
        server.stop()
        ApiUrls.localServer = null
    }
}
