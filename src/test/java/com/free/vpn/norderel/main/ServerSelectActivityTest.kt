package com.free.vpn.norderel.main

import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config2.ApiUrls
import app.connection.AppConfigStore
import app.log.AppPref
import com.free.vpn.norderel.R
import com.free.vpn.norderel.VpnAppService
import com.free.vpn.norderel.main.ScreensTestSupport.layOut
import com.free.vpn.norderel.main.ScreensTestSupport.runUntil
import com.free.vpn.norderel.main.model.ConnectModel
import com.miderex.core.Constants
import com.miderex.sdk.VpnRepository
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ServerSelectActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer("127.0.0.1", 8388, "chacha20-ietf-poly1305", "select-test").start(0)

    @Before
    fun setUp() {
        ApiUrls.localServer = server.url()
        ScreensTestSupport.installBehindTheCheck(app)
        // the app's own service answers the SDK's bind, as Android would
        VpnRepository.getInstance().setVpnServiceClassFromClass(VpnAppService::class.java)
        val service = Robolectric.setupService(VpnAppService::class.java)
        // A bind to the service is answered with the binder it returns for the bind action.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnAppService::class.java),
            service.onBind(Intent(Constants.VPN_SERVICE_ACTION_BIND)))
        // Clearing the cached servers and their fetch time makes the screen load the list from the
        // server.
        AppConfigStore.servers = null
        AppConfigStore.lastFetchTime = null
        // the first visit's premium guide stays away
        AppPref.premiumUseLeadShowed = true
    }

    @After
    fun tearDown() {
        server.stop()
        ApiUrls.localServer = null
    }

    @Test
    fun choosingACityHandsItsServerToConnectModelAndReturns() {
        val activity = Robolectric.buildActivity(ServerSelectActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills asynchronously, so the test waits for at least one row before laying it
        // out.
        runUntil("server list shown") { (list.adapter?.itemCount ?: 0) > 0 }
        layOut(list)

        // Picks the first row whose name starts with "Frankfurt", without relying on the order of
        // rows.
        val frankfurt = (0 until list.adapter!!.itemCount)
            .map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.textName).text.startsWith("Frankfurt") }
        frankfurt.performClick()

        assertTrue(activity.isFinishing)
        // Choosing a city starts a connection with that server as the screen closes.
        assertTrue(ConnectModel.getInstance().state.isConnecting)
    }
}
