package app.common

import android.os.Looper
import app.config2.ApiUrls
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * The app's start-up (VpnApplication runs InitHelper.init): its steps report in order, and the VPN SDK's install,
 * refused by the signature check, reaches the callback the splash waits on as a failure.
 */
@RunWith(RobolectricTestRunner::class)
class InitHelperTest {
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "init-test").start(0)

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    @Test
    fun initRunsItsStepsInOrderAndReportsTheRefusedVpnSdkToTheWaitingCallback() {
        server.serve("/api/log/addlogs", "{}")
        ApiUrls.localServer = server.url()
        var status: Boolean? = null
        InitHelper.setVpnCallback { status = it }

        // Advancing the main looper's clock by 2 s lets delayed start-up steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(false, status)
        // After the refused install, the status reads -1.
        assertEquals(-1, InitHelper.getVpnStatus())
        // each init_report names the state before it: follow the chain from "init"
        val deadline = System.currentTimeMillis() + 10_000
        fun reports() = server.requests.filter { it.uri == "/api/log/addlogs" }
            .flatMap { r -> JSONObject(r.body).getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
            .filter { it.getString("name") == "init_report" }
            .associate { it.getJSONObject("params").let { p -> p.getString("last_state") to p.getString("state") } }
        while (!reports().containsValue("vpn-sdk-end") && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val next = reports()
        val chain = generateSequence("init") { next[it] }.toList()
        val steps = listOf("remote-config", "activation", "ad-manager-start", "ad-manager", "vpn-sdk-start", "vpn-sdk-end")
        // States outside the list may sit between the steps. Only the relative order of the listed
        // ones is checked.
        assertEquals(steps, chain.filter { it in steps })
    }
}
