/*
 * Lists servers in groups, measures each one's delay and connects to the one the user picks, then
 * closes. initModels observes premium time and ConnectModel's server data, then asks for servers.
 * When a list arrives, setServerList flattens it into header and server rows and starts a ping
 * coroutine for each server not already being pinged. Taps go through onServerSelect: free servers
 * connect at once, while premium ones ask for confirmation if premium time remains or offer the
 * wheel if not. A one-time guide overlay points at the premium bar, and leaving the screen
 * requests an interstitial.
 */
package com.free.vpn.norderel.main

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.log2.VpnManager
import app.ads.InterstitialAdManager
import app.connect.dialog.ChoiceDialog
import app.connect.dialog.PromptDialog
import app.analytics.events.DialogEventLogger
import app.analytics.events.PageEventLogger
import app.analytics.events.SdkEventLogger
import app.packages.PremiumUseUtils
import app.packages.ServerUtils
import app.log.AppPref
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R
import com.free.vpn.norderel.main.adapter.ServerAdapter
import com.free.vpn.norderel.main.model.ConnectModel
import com.free.vpn.shoora.main.turnable.ProductActivity
import com.free.vpn.shoora.main.turnable.TurntableActivity
import com.free.vpn.norderel.main.widget.FingerGuideAnimView
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.launch

class ServerSelectActivity : BaseActivity(com.free.fast.swift.vpn.status.R.layout.activity_server_select) {
    /**
     * Shared instance; serverData feeds the list, and the state it holds decides which ad call
     * onDestroy makes.
     */
    private val connectModel = ConnectModel.getInstance()
    private val adapter by simpleLazy { ServerAdapter(this@ServerSelectActivity) }
    /**
     * Ids of servers with a ping in flight. An id is added when its coroutine starts and removed
     * when it ends, so a list refresh mid-ping starts no second ping for that server.
     */
    private val delayJobs = mutableSetOf<Int>()

    override fun initModels() {
        PremiumUseUtils.premiumTimeData.observe(this@ServerSelectActivity) {
            // Null emissions are ignored and leave the previous text.
            if (it != null) {
                findViewById<TextView>(R.id.textVipTime).text = it.toString()
            }
        }
        connectModel.serverData.observe(this@ServerSelectActivity) { serverData ->
            if (serverData != null) {
                // A non-null list swaps the spinner for the auto-connect row and rebuilds the
                // rows.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<FrameLayout>(R.id.layoutAutoConnect).visibility = View.VISIBLE
                setServerList(serverData)
            }
        }
        connectModel.loadServers()
    }

    override fun initViews() {
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@ServerSelectActivity)
            adapter = this@ServerSelectActivity.adapter
        }
        // Hidden until the serverData observer reveals it.
        findViewById<FrameLayout>(R.id.layoutAutoConnect).visibility = View.GONE
        // The no-op listener makes the frame consume taps that miss the button, so they don't fall
        // through.
        findViewById<FrameLayout>(R.id.layoutAutoConnect).setOnClickListener(SilentClickListener)
        findViewById<ImageView>(R.id.btnAutoConnect).setOnClickListener {
            connectModel.autoConnect(false)
            PageEventLogger.trackPageAction("server_auto_connect", "server_list")
            SdkEventLogger.trackSdkEvent("tem_server_auto_connect")
            finish()
        }
        findViewById<View>(R.id.layoutPremiumBar).setOnClickListener {
            startActivity(Intent(this@ServerSelectActivity, ProductActivity::class.java))
            // Read before hideVipLeadLayout hides leadBgView; the other order would always log
            // normal.
            val byGuide = findViewById<View>(R.id.leadBgView).visibility == View.VISIBLE
            PageEventLogger.trackPageAction(
                "vip_connection_item_click",
                "server_list",
                "from" to if (byGuide) "guide" else "normal"
            )
            hideVipLeadLayout()
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.btnWheel).setOnClickListener {
            startActivity(Intent(this@ServerSelectActivity, TurntableActivity::class.java))
            PageEventLogger.trackPageAction("luckywheel_enter", "server_list", "from" to "normal")
        }
        adapter.setServerSelect {
            // Only Server values reach onServerSelect; anything else from the adapter is ignored.
            if (it is Server) {
                onServerSelect(it)
            }
        }

        showVipLeadDialogIfNeed()
    }

    private fun showVipLeadDialogIfNeed() {
        // Persisted flag, so the guide appears at most once.
        if (AppPref.premiumUseLeadShowed) {
            // showed
            return
        }
        findViewById<View>(R.id.leadBgView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.textLeadLayout).visibility = View.VISIBLE
        // The backdrop consumes taps, so the list beneath can't be used while the guide is up.
        findViewById<View>(R.id.leadBgView).setOnClickListener(SwallowClickListener)
        findViewById<FingerGuideAnimView>(R.id.fingerGuideView).startAnimation()
        findViewById<ImageView>(R.id.btnLeadClose).setOnClickListener {
            hideVipLeadLayout()
        }
        // The close button appears after 3 s only if the guide is still showing; at 5 s the guide
        // hides anyway. Hiding twice just sets GONE again.
        postDelayed(3000) {
            if (findViewById<View>(R.id.leadBgView).visibility == View.VISIBLE) {
                findViewById<ImageView>(R.id.btnLeadClose).visibility = View.VISIBLE
            }
        }
        postDelayed(5000) {
            hideVipLeadLayout()
        }
        // Set as soon as the guide shows, so closing the screen before 5 s still counts as shown.
        AppPref.premiumUseLeadShowed = true
        PageEventLogger.trackPageView("vip_connection_guide")
    }

    private fun hideVipLeadLayout() {
        findViewById<View>(R.id.leadBgView).visibility = View.GONE
        findViewById<ImageView>(R.id.btnLeadClose).visibility = View.GONE
        findViewById<FingerGuideAnimView>(R.id.fingerGuideView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.textLeadLayout).visibility = View.GONE
        findViewById<FingerGuideAnimView>(R.id.fingerGuideView).stopAnimation()
    }

    private fun onServerSelect(server: Server) {
        if (server.isPremium) {
            if (PremiumUseUtils.isPremiumAvailable()) {
                // On confirm the server connects, premium time is spent and the screen closes;
                // either way the choice is logged below.
                PromptDialog(this) {
                    if (it) {
                        connectModel.connectServer(server)
                        PremiumUseUtils.consumePremiumTime()
                        SdkEventLogger.trackSdkEvent("tem_server_vip_window_connect")

                        finish()
                    } else {
                        SdkEventLogger.trackSdkEvent("tem_server_vip_window_no")
                    }
                    // vip_remain is read after the yes branch has run.
                    DialogEventLogger.logDialogAction(
                        "vip_use_confirm_dialog_confirm",
                        "vip_use_confirm_dialog_show", if (it) "yes" else "no",
                        "server_list", "vip_remain" to AppPref.premiumUseTime.toString()
                    )
                }.show()
                SdkEventLogger.trackSdkEvent("tem_server_vip_window")
                DialogEventLogger.logDialogView("vip_use_confirm_dialog_show", "server_list")
            } else {
                // Shared handler: true opens the wheel, and both answers are logged.
                val onNotEnoughChoice = { it: Boolean ->
                    if (it) {
                        startActivity(Intent(this@ServerSelectActivity, TurntableActivity::class.java))
                    }
                    DialogEventLogger.logDialogAction(
                        "vip_not_enough_dialog_show",
                        "vip_not_enough_dialog_confirm",
                        if (it) "get_free" else "cancel",
                        "server_list"
                    )
                }
                // The second lambda reuses the handler with false, so that path logs cancel and
                // opens nothing.
                ChoiceDialog(this, onNotEnoughChoice) { onNotEnoughChoice(false) }.show()
                SdkEventLogger.trackSdkEvent("tem_server_vip_getfree")
                DialogEventLogger.logDialogView("vip_not_enough_dialog_show", "server_list")
            }
        } else {
            SdkEventLogger.trackSdkEvent("tem_server_normal_connect")
            doServerConnect(server)
        }
    }

    private fun doServerConnect(server: Server) {
        info("doServerConnect: ${server.serverId}")
        connectModel.connectServer(server)
        PageEventLogger.trackPageAction(
            "server_item_click",
            "free_server",
            "server_country" to (server.abbreviation ?: ""),
            "server_city" to (server.cityName ?: "")
        )
        finish()
    }

    private fun setServerList(data: List<ServerUtils.ServerGroup>) {
        log("setServerList: ${data.size}")
        val currentServer = connectModel.currentServer
        // -1 when nothing is current, so no row is marked unless a server has id -1.
        val serverId = currentServer?.serverId ?: -1

        val list = ArrayList<ServerAdapter.Item>()
        for (group in data) {
            // One header row per group, then its servers; a server named Tokyo with id 12 shows as
            // Tokyo-12.
            list.add(ServerAdapter.Item(true, name = group.group))
            for (server in group.servers) {
                val rawServer = server.data
                // Flags the row of the current server.
                val continuous = serverId == rawServer.serverId
                val name = "${server.name}-${rawServer.serverId}"
                list.add(
                    ServerAdapter.Item(
                        false,
                        server.getFlagResource(),
                        name,
                        server.tier,
                        server.premium,
                        continuous,
                        server = rawServer
                    )
                )

                if (!delayJobs.contains(rawServer.serverId)) {
                    log("get delay: ${rawServer.serverId}")
                    lifecycleScope.launch {
                        val delay = try {
                            val delay = VpnManager.ping(rawServer)
                            // A negative result or any exception becomes 0; for example, -1 is
                            // logged as a failure and shown as 0.
                            if (delay < 0) {
                                warn("ping fail: ${rawServer.serverId}, error=$delay")
                                0
                            } else delay
                        } catch (t: Throwable) {
                            log("ping error", t, false)
                            0
                        }
                        log("delay: ${delay} id:${rawServer.serverId}")
                        // Runs in lifecycleScope, so it is cancelled if the activity is destroyed
                        // first.
                        adapter.updateItemDelay(rawServer, delay)
                        delayJobs.remove(rawServer.serverId)
                    }
                    delayJobs.add(rawServer.serverId)
                }
            }
        }
        // Rows show at once; delays fill in as each ping returns.
        adapter.setData(list)
    }

    override fun onDestroy() {
        // Runs on every exit through finish, including after a server is picked.
        super.onDestroy()
        // One interstitial request: through the callback variant when connected, else the plain one.
        if (connectModel.state.isConnected) {
            InterstitialAdManager.showInterstitialWithCallback("in_back_home_interstitial")
        } else {
            InterstitialAdManager.showInterstitial("in_back_home_interstitial")
        }
    }

    override fun onResume() {
        super.onResume()
        // Logged on each resume, including on return from the product or wheel screens.
        PageEventLogger.trackPageView("server_list")
    }
}
