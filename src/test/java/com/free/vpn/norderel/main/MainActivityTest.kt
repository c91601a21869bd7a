package com.free.vpn.norderel.main

import android.content.Intent
import android.view.View
import app.config2.ApiUrls
import app.connect.dialog.ConnectQualityDialog
import app.connect.dialog.DisconnectDialog
import app.valrorio.SessionManager
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.BehindTheCheck
import com.free.vpn.norderel.main.model.ConnectModel
import com.miderex.core.ShadowLocalSocket
import com.miderex.core.ShadowTunBuilder
import com.miderex.core.model.DynamicConfig
import com.miderex.sdk.VpnRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowLocalSocket::class])
class MainActivityTest {
    /**
     * Each test gets its own BehindTheCheck, closed after the test.
     */
    private val sdk = BehindTheCheck()

    @After
    fun tearDown() = sdk.close()

    @Test
    fun buttonConnectsToTheStandInServerAndStopDisconnects() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ConnectModel.getInstance()

        main.findViewById<View>(R.id.btnConnect).performClick()

        // The click returns before the connection is up, so the test polls until the model reports
        // connected.
        sdk.runUntil("connected") { model.state.isConnected }
        assertTrue(VpnRepository.getInstance().isConnected())
        // While connected, the connect button gives way to the connected layout.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutConnectButton).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btnConnect).visibility)
        // the server the SDK picked is shown, and the service's proxy carries its city
        val picked = model.currentServer!!
        assertEquals(picked.cityId, sdk.service.currentProxy!!.cityId)
        assertEquals(picked.abbreviation, sdk.service.requestProxyCountry())
        // bytes through ss-local's SOCKS port
        val socks = java.net.Proxy(java.net.Proxy.Type.SOCKS,
            InetSocketAddress(DynamicConfig.localSocks5Address, DynamicConfig.localSocks5Port))
        (URL("${ApiUrls.localServer}/status.json").openConnection(socks) as HttpURLConnection).run { responseCode; disconnect() }

        main.findViewById<View>(R.id.btnStop).performClick()
        val confirm = ShadowDialog.getLatestDialog() as DisconnectDialog
        // The stop button only asks; disconnecting waits for the dialog's OK.
        confirm.findViewById<View>(R.id.btnOk).performClick()

        // Both the model and the repository must report the drop before the checks run.
        sdk.runUntil("disconnected") { model.state.isUnconnected && !VpnRepository.getInstance().isConnected() }
        assertFalse(VpnRepository.getInstance().isConnected())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnConnect).visibility)
        // what the stop reports counts them
        sdk.runUntil("reported") { model.connectResult.value != null }
        model.connectResult.value!!.let { assertTrue(it.upload > 0 && it.download > 0) }
    }

    // The quality alert's check opens the main screen with the action "check".
    @Test
    fun qualityCheckOffersAFixThatReconnects() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = ConnectModel.getInstance()
        screen.get().findViewById<View>(R.id.btnConnect).performClick()
        sdk.runUntil("connected") { model.state.isConnected }
        // The session id from before the check is kept so the new session can be noticed.
        val session = SessionManager.INSTANCE.sessionId

        // newIntent delivers "check" to the screen that is already running, and the screen answers
        // with the quality dialog.
        screen.newIntent(Intent("check"))
        val fix = ShadowDialog.getLatestDialog() as ConnectQualityDialog
        fix.findViewById<View>(R.id.btnFix).performClick()

        // the change of server starts a new connect session
        sdk.runUntil("reconnecting") { SessionManager.INSTANCE.sessionId != session }
        // Either state is accepted, because the reconnect may still be under way when the session
        // changes.
        assertTrue(model.state.isConnecting || model.state.isConnected)
    }
}
