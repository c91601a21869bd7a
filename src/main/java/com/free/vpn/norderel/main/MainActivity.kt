/*
 * Drives the VPN client's home screen. It mirrors the shared ConnectModel's state, traffic and
 * server LiveData into the connect button, the progress panel, the animations and a grid of
 * launchable apps, and it sends clicks and deep-link actions back to ConnectModel. ConnectModel
 * calls back in through three lambdas installed in initData: to ask for VPN permission, to report
 * a closed connection and to report connect progress. Permission answers return on a Channel.
 * setConnectState switches the UI between unconnected, connecting and connected, and it keeps the
 * last applied state so that animations and ads run only on a transition. Ads, dialogs and guides
 * are chained through callbacks and through Runnables posted on listHeadView, which are cancelled
 * on pause and posted again on resume.
 */
package com.free.vpn.norderel.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.VpnService
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.free.fast.swift.vpn.status.R
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.norderel.VpnApplication
import com.free.vpn.norderel.main.adapter.AppListAdapter
import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface
import com.free.vpn.norderel.main.model.AppProxyModel
import com.free.vpn.norderel.main.model.ConnectModel
import com.free.vpn.shoora.main.turnable.TurntableActivity
import com.free.vpn.norderel.main.widget.AppListHeadView
import com.free.vpn.norderel.main.widget.MainAppListItemDecoration
import com.miderex.sdk.exposed.model.Server
import app.connect.dialog.ConfirmDialog
import app.connect.dialog.PromptDialog
import app.connect.dialog.ChoiceDialog
import app.connect.dialog.ConnectQualityDialog
import app.connect.dialog.MessageDialog
import app.connect.dialog.DisconnectDialog
import app.connect.dialog.RatingDialog
import app.connect.dialog.SpeedUpFinishDialog
import app.connect.dialog.TurntableGuideDialog
import app.connect.dialog.LeaveAdDialog
import app.connect.dialog.ActivityBoundDialog
import app.connect.anim.ConnectAnimFactory
import app.analytics.events.GenericEventLogger
import app.analytics.events.PageEventLogger
import app.analytics.events.SdkEventLogger
import app.analytics.events.DialogEventLogger
import app.analytics.events.SpeedTestEventLogger
import app.analytics.events.ConnectEventLogger
import app.analytics.events.StateEventLogger
import app.packages.AutoConnectConfig
import app.packages.ConnectAnimHelper
import app.packages.ConnectConfig
import app.packages.PackageUtils
import app.packages.AppRecommendManager
import app.packages.ServerUtils
import app.packages.PremiumUseUtils
import app.packages.ConnectedAdConfig
import app.packages.AppBaseConfig
import app.packages.RateDialogConfig
import app.packages.FormatHelper
import app.log.AppPref
import app.log.NetworkUtils
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import app.ads.VpnServiceController
import app.feedback.UpdateRequest
import base.util.ClickListenerFactory
import lib.base.params.CommonParams
import sdk.update.UpdateChecker
import com.free.vpn.library.util.ToastUtils
import kotlinx.android.synthetic.main.activity_main.*
import me.jessyan.autosize.utils.AutoSizeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random

class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * Set by showConnectedAd when one of the three connect-finish interstitials was shown. When
     * the speed-up offer is cancelled, the connected ad is offered again only while this is false.
     */
    private var hasShowConnectedAdSuccess = false
    /**
     * True while the network error dialog opened from initViews is up. showUpdateDialogIfNeed
     * returns early during that time, and the dialog's dismiss block clears the flag and then runs
     * the update check.
     */
    private var isNetworkErrorDialogShowing = false
    /**
     * Set when the activity was opened by an autoconnect, speedtest or autospeedtest deep link.
     * exit then uses the default back behaviour instead of backToHome.
     */
    var isFromDeepLink = false
    /**
     * Counts automatic reconnects made by onConnectionClosed. From 1 upward, a qualifying close
     * shows an error dialog instead of retrying. It is reset only by connectServer(isUserClick =
     * true).
     */
    var retryTimes = 0
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * exits.
     */
    var pressExitTime = 0L
    /**
     * True while the speed-up offer flow is running, and it blocks the turntable guide. It is
     * cleared on cancel, when the offer doesn't match the server, or when the finish dialog
     * closes.
     */
    private var isInSpeedUpOffer = false
    /**
     * Set by the reward ad callback of the speed-up offer. The next onResume consumes it and shows
     * SpeedUpFinishDialog once.
     */
    private var isNeedToShowSpeedUpFinishDialog = false
    /**
     * True between onPause and onResume. It stops the ad refresh task from being posted again and
     * blocks auto-connect while paused.
     */
    private var isInPause = false
    /**
     * Set in onStop. If the VPN is connected, the next onResume reloads the connected native ad,
     * then clears the flag.
     */
    var hasLeaveMainActivity = false
    /**
     * Channel passed in by ConnectModel for the pending permission request. onActivityResult
     * answers on it for request code 1.
     */
    var vpnPermissionChannel: Channel<Boolean>? = null
    /**
     * Coroutine that rotates the progress texts during connect stage 2. Stages 1 and 3 cancel it.
     */
    var connectProcessJob: Job? = null
    /**
     * Speed-up offer dialog while it is shown. The "fix" and "check" intents dismiss it, and its
     * own result callback sets it back to null.
     */
    var boostConnectDialog: ConfirmDialog? = null

    val packageModel = AppProxyModel.getInstance()
    /**
     * Reloads the connected native ad. It is posted on listHeadView so that removeCallbacks can
     * drop a pending refresh on pause or while a dialog covers the screen.
     */
    private val refreshAdTask by simpleLazy {
        Runnable {
            showConnectedNativeAd()
        }
    }
    /**
     * Shows the finger click guide. It is posted with a delay and is removed whenever the guide
     * must stay hidden.
     */
    private val showClickGuideTask by simpleLazy {
        Runnable {
            showClickGuideIfNeed()
        }
    }

    /**
     * Created once and added to connectAnimViewContainer in initViews. setConnectState drives it
     * with an int state.
     */
    private val connectStateAnimView: ConnectAnimInterface by simpleLazy {
        ConnectAnimFactory.INSTANCE.createView(this)
    }
    /**
     * Last state applied by setConnectState, compared with each incoming state to detect
     * transitions. Because it starts as Unconnected, a first Connected emission counts as a
     * transition into Connected.
     */
    private var connectState: ConnectModel.ConnectState = ConnectModel.ConnectState.Unconnected

    val appStatus = VpnServiceController.getInstance()

    /**
     * Lazy because it needs mainLayout, which exists only after the layout is inflated.
     */
    private val connectAnimHelper by simpleLazy {
        ConnectAnimHelper(mainLayout)
    }
    private val appAdapter by simpleLazy {
        AppListAdapter(this)
    }
    private val listHeadView by simpleLazy {
        AppListHeadView(this)
    }

    /**
     * Handles the launch intent first, then installs the three ConnectModel callbacks and
     * registers the app status listener. All of this runs in a lifecycle-bound coroutine.
     */
    override fun initData() {
        lifecycleScope.launch {
            handleIntent(intent)
            ConnectModel.instance().fetchVpnPermission = {
                fetchVpnPermission(it)
            }
            ConnectModel.instance().onConnectionClosed = {
                onConnectionClosed(it)
            }
            ConnectModel.instance().onConnectProgress = {
                onConnectProgress(it)
            }
            appStatus.registerAppStatusListener()
        }
    }

    /**
     * Resolves one permission request. VpnService.prepare returning null means consent is already
     * given, so true is sent at once. If prepare throws twice, or no activity can handle the
     * consent intent, false is sent. Otherwise the system consent screen is started with request
     * code 1, and onActivityResult sends the answer later. If the activity is finishing, it
     * returns without answering.
     */
    fun fetchVpnPermission(channel: Channel<Boolean>?) {
        if (isFinishing) {
            return
        }
        log("fetchVpnPermission")
        vpnPermissionChannel = channel
        var intent: Intent? = null
        var hasException = false
        try {
            intent = VpnService.prepare(applicationContext)
        } catch (e: Exception) {
            logException("fetchVpnPermission error", e)
            // Retry once before giving up
            try {
                intent = VpnService.prepare(applicationContext)
            } catch (e2: Exception) {
                logException("fetchVpnPermission try again error", e2)
                intent = null
                hasException = true
            }
        }
        // Both prepare calls failed, so the model is told that no permission is available.
        if (hasException) {
            channel?.offer(false)
            return
        }
        // Already prepared, no permission request needed
        if (intent == null) {
            channel?.offer(true)
        } else {
            try {
                // Request vpn permission
                info("start request permission")
                // Request code 1 must match the branch in onActivityResult that answers
                // vpnPermissionChannel.
                startActivityForResult(intent, 1)
                DialogEventLogger.logDialogView("vpn_auth_dialog_show", "home")
            } catch (e: ActivityNotFoundException) {
                logException(TAG, e)
                channel?.offer(false)
            }
        }
    }

    /**
     * Request 1 is the VPN consent screen: RESULT_OK sends true, and any other result sends false.
     * Request 1023 with RESULT_OK runs doFixConnection only when EXTRA_RESULT is 2; if the extra
     * is missing it reads as 1, so nothing happens. All other codes go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1023) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getIntExtra("EXTRA_RESULT", 1)
                if (result == 2) {
                    info("do fix after test")
                    doFixConnection()
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                info("onActivityResult : $requestCode")
                vpnPermissionChannel?.offer(true)
                DialogEventLogger.logDialogAction("vpn_auth_dialog_show", "vpn_auth_confirm", "yes")
            } else {
                log("Failed to start AppVpnService")
                vpnPermissionChannel?.offer(false)
                DialogEventLogger.logDialogAction("vpn_auth_dialog_show", "vpn_auth_confirm", "no")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * With network, ConnectModel repairs the connection. Without network, the connection is
     * stopped and the network error dialog is shown.
     */
    private fun doFixConnection() {
        info("doFixConnection")
        if (NetworkUtils.isNetworkAvailable(this)) {
            ConnectModel.instance().fixConnection()
        } else {
            ConnectModel.instance().stopConnection()
            showNetworkErrorDialog()
        }
    }

    /**
     * Binds the ConnectModel and AppProxyModel LiveData to the views. Null values of the data
     * streams are ignored.
     */
    override fun initModels() {
        ConnectModel.instance().stateData.observe(this) {
            // connectState still holds the previous state here. So onConnectSuccess fires only on
            // a Connecting→Connected step, and it runs before the UI switch.
            if (it.isConnected && connectState.isConnecting) {
                connectAnimHelper.onConnectSuccess()
                setConnectState(it)
            } else {
                setConnectState(it)
            }
            if (it.isConnected) {
                StateEventLogger.track("recv_connected_event")
            }
        }
        ConnectModel.instance().connectData.observe(this) {
            if (it != null) {
                updateConnectData(it)
            }
        }
        ConnectModel.instance().currentServerData.observe(this) {
            if (it != null) {
                // A server with no nation shows an empty label.
                serverView.setServer(it.nation ?: "", ServerUtils.getFlagResource(it), it.isPremium)
            }
        }
        packageModel.proxyAppData.observe(this) {
            if (it != null) {
                updateAppInfos(it)
            }
        }
        packageModel.recommendAppData.observe(this) {
            if (it != null) {
                listHeadView.setRecommendApps(it)
            }
        }
    }

    /**
     * Wires every button, builds the app grid, adds the animation view and decides which startup
     * dialog comes first.
     */
    override fun initViews() {
        btnSetting.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
            PageEventLogger.trackPageAction("settings_click", "home")
        }
        // The red dot stays hidden once the user has opened the speed test from the connected
        // layout, which clears the preference.
        if (!AppPref.canShowSpeedTestRedDot) {
            reddotIv.visibility = View.GONE
        }
        btnSpeedTest.setOnClickListener(ClickListenerFactory.create {
            SpeedTestEventLogger.trackSpeedTest("st_entrance_click", "home_unconnect")
            NetworkTestActivity.startForResult(this)
        })
        btnTurntable.setOnClickListener {
            startActivity(Intent(this, TurntableActivity::class.java))
            PageEventLogger.trackPageAction(
                "luckywheel_enter", if (ConnectModel.instance().state.isConnected) {
                    "home_connected"
                } else {
                    "home_unconnect"
                }, "from" to "normal"
            )
        }

        // The server list cannot be opened while a connection is in progress, so the server can't
        // change mid-connect. The click is tracked either way.
        serverView.setOnClickListener {
            if (ConnectModel.instance().state.isConnecting) {
                toast("Connecting...")
            } else {
                startActivity(Intent(this, ServerSelectActivity::class.java))
            }
            PageEventLogger.trackPageAction("server_list_click", "home")
        }
        layoutTestTv.text = "Speed Test"
        layoutTest.setOnClickListener(ClickListenerFactory.create {
            NetworkTestActivity.startForResult(this)
            AppPref.canShowSpeedTestRedDot = false
            reddotIv.visibility = View.GONE
            SpeedTestEventLogger.trackSpeedTest("st_entrance_click", "home_connected")
        })
        // Without network no connect is attempted; the error dialog is shown instead. The click
        // events are tracked in both cases.
        btnConnect.setOnClickListener(ClickListenerFactory.create {
            if (NetworkUtils.isNetworkAvailable(this)) {
                connectServer()
            } else {
                showNetworkErrorDialog()
                SdkEventLogger.trackSdkEvent("tem_no_net_window")
            }
            PageEventLogger.trackPageAction("connect_click", "home")
            SdkEventLogger.trackSdkEvent("tem_home_connect")
        })
        btnStop.setOnClickListener(ClickListenerFactory.create {
            onStopClick()

            PageEventLogger.trackPageAction("stop_click", "home")
        })
        initAppLayout()
        // The container is cleared first so that the single lazy animation view is never added
        // twice.
        connectAnimViewContainer.removeAllViews()

        connectAnimViewContainer.addView(connectStateAnimView)
        // The network dialog appears only when showBlockDialogIfNeed showed nothing. In that case
        // the update check is deferred until the dialog closes, because showUpdateDialogIfNeed
        // returns while the flag is true.
        if (!showBlockDialogIfNeed()) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showNetworkErrorDialog {
                    isNetworkErrorDialogShowing = false
                    showUpdateDialogIfNeed()
                }
                isNetworkErrorDialogShowing = true
            }
        }
    }

    /**
     * Items of type 1 are installed apps: a click launches them and records them as recent. Items
     * of type 2 are recommendations handled by AppRecommendManager. The header and the grid items
     * share this dispatch. The grid has 5 columns and starts invisible and disabled;
     * setConnectState enables it when connected.
     */
    private fun initAppLayout() {
        listHeadView.setAppProxyClick {
            AppProxyActivity.start(this, "navigation_list")
            PageEventLogger.trackPageAction("navigation_filter_click", "navigation_list")
        }
        listHeadView.setRecommendClick {
            if (it.type == 1) {
                onAppClick(it)
                PageEventLogger.trackPageAction(
                    "navigation_list_click", "navigation_list",
                    "area" to "recommend", "pkg_name" to it.packageName,
                    "app_name" to it.name
                )
            } else if (it.type == 2) {
                onOperationClick(it, "recommend")
            }
        }
        appAdapter.headView = listHeadView

        appAdapter.itemClick = {
            if (it is PackageUtils.AppInfo) {
                if (it.type == 1) {
                    onAppClick(it)
                    PageEventLogger.trackPageAction(
                        "navigation_list_click", "navigation_list",
                        "area" to "all_apps", "pkg_name" to it.packageName,
                        "app_name" to it.name
                    )
                } else if (it.type == 2) {
                    onOperationClick(it, "all_apps")
                }
            }
        }
        appListView.layoutManager = GridLayoutManager(this, 5)
        appListView.adapter = appAdapter
        appListView.addItemDecoration(MainAppListItemDecoration())
        appListView.visibility = View.INVISIBLE
        appListView.isEnabled = false
        appListView.addOnScrollListener(AppLayoutScrollListener())
    }

    /**
     * Launches the package and adds it to the model's recent apps, so the list can reorder on the
     * next proxyAppData emission.
     */
    private fun onAppClick(it: PackageUtils.AppInfo) {
        PackageUtils.startApp(this, it.packageName)
        packageModel.addRecentApp(it.packageName)
    }

    /**
     * After a pause, the native ad refresh is scheduled again, for example 30000 ms when
     * refreshConnectedNativeAdCD is 30. Then come auto-connect, the pending speed-up finish dialog
     * and the update dialog. The update dialog chains to the rate dialog and then to the turntable
     * guide.
     */
    override fun onResume() {
        if (isInPause) {
            listHeadView.postDelayed(refreshAdTask, AppBaseConfig.INSTANCE.refreshConnectedNativeAdCD * 1000L)
        }
        isInPause = false
        try {
            super.onResume()
            val status = ConnectModel.instance().state
            val page = if (status.isConnected) {
                "connected"
            } else if (status.isConnecting) {
                "connecting"
            } else {
                "unconnected"
            }
            GenericEventLogger.trackPage(
                "home", "page_status" to page,
                "vip_chance" to AppPref.vpnConnectTimes.toString()
            )
        } catch (e: Throwable) {
            log(e)
        }

        autoConnectIfNeed()
        showSpeedUpFinishDialogIfNeed()
        showUpdateDialogIfNeed()

        if (ConnectModel.instance().state.isConnected && hasLeaveMainActivity) {
            showConnectedNativeAd()
        }
        hasLeaveMainActivity = false
        // While unconnected, any pending guide is removed first so that only one is ever posted.
        // The guide shows at once when enterAppTimes is 1 or less, and otherwise after
        // clickGuideDelayTime seconds.
        if (ConnectModel.instance().state.isUnconnected) {
            listHeadView.removeCallbacks(showClickGuideTask)
            if (AppPref.enterAppTimes <= 1) {
                showClickGuideIfNeed()
            } else {
                listHeadView.postDelayed(showClickGuideTask, AppBaseConfig.INSTANCE.clickGuideDelayTime * 1000L)
            }
        }
    }

    /**
     * btnConnect.tag == true marks a running countdown, so a second resume cannot start another
     * one. After autoConnectDelayTime ms, and only if the network is up and the state is still
     * unconnected, the button counts down 3, 2, 1 in its text. Network and state are checked again
     * before connectServer runs. After that the tag is cleared and the auto-connect is recorded.
     */
    private fun autoConnectIfNeed() {
        if (ConnectModel.instance().state.isUnconnected && btnConnect.tag != true && !isInPause) {
            lifecycleScope.launch(Dispatchers.Main) {
                if (!AutoConnectConfig.INSTANCE.canAutoConnect()) {
                    return@launch
                }
                delay(AutoConnectConfig.INSTANCE.autoConnectDelayTime.toLong())
                if (!NetworkUtils.isNetworkAvailable(VpnApplication.instance())) {
                    return@launch
                }
                // The user may have connected manually during the delay, so the state is checked
                // again.
                if (!ConnectModel.instance().state.isUnconnected) {
                    return@launch
                }
                btnConnect.tag = true
                ConnectEventLogger.track("auto_connect", "act" to "auto_c_timer_trigger")

                btnConnect.text = "Connecting in 3s..."
                delay(1000L)
                btnConnect.text = "Connecting in 2s..."
                delay(1000L)
                btnConnect.text = "Connecting in 1s..."

                delay(1000L)
                // The button label is restored before the final checks, so it never stays on a
                // countdown text.
                btnConnect.text = resources.getString(R.string.connect)
                if (!NetworkUtils.isNetworkAvailable(VpnApplication.instance())) {
                    return@launch
                } else {
                    if (ConnectModel.instance().state.isUnconnected) {
                        connectServer()
                        btnConnect.tag = false
                        AutoConnectConfig.INSTANCE.recordAutoConnect()
                        ConnectEventLogger.track("auto_connect", "act" to "auto_c_start")
                    }
                }
            }
        }
    }

    /**
     * Runs once per reward: the flag is cleared before the dialog is shown. Closing the dialog
     * ends the offer state and turns the boosting animation on.
     */
    private fun showSpeedUpFinishDialogIfNeed() {
        if (!isNeedToShowSpeedUpFinishDialog) {
            return
        }
        isNeedToShowSpeedUpFinishDialog = false
        SpeedUpFinishDialog(this) {
            isInSpeedUpOffer = false
            hideOrShowBoostingAnim(true)
        }.show()
    }

    /**
     * Whether the rating dialog is shown or not, showTurntableGuileIfNeed runs next: either from
     * the dialog's callback or directly.
     */
    private fun showRateDialogIfNeed() {
        if (RateDialogConfig.INSTANCE.shouldShowRateDialog(this)) {
            val dialog = RatingDialog(this) {
                showTurntableGuileIfNeed()
            }
            dialog.show()
            // The show time is stored for RateDialogConfig's next decision.
            AppPref.lastShowRateDialogTime = System.currentTimeMillis()
            DialogEventLogger.logDialogView("rating_dialog_show", "home")
        } else {
            showTurntableGuileIfNeed()
        }
    }

    /**
     * The update check runs when more than checkUpdateCD minutes have passed since the last update
     * dialog. For example, 60 gives 3,600,000 ms. The rate dialog follows either from the update
     * request's callback or directly when no check runs. The time is saved only if an update is
     * still available after check().
     */
    private fun showUpdateDialogIfNeed() {
        if (isNetworkErrorDialogShowing) {
            return
        }
        if (System.currentTimeMillis() - AppPref.lastShowUpdateDialogTime > AppBaseConfig.INSTANCE.checkUpdateCD * 60 * 1000 && UpdateChecker.isUpdateAvailable(this)) {
            val updater = UpdateChecker.getUpdater()
            val request = UpdateRequest().apply {
                page = "home"
                callback = {
                    showRateDialogIfNeed()
                }
            }
            updater.request = request
            updater.getUpdater().check()

            if (UpdateChecker.isUpdateAvailable(this)) {
                AppPref.lastShowUpdateDialogTime = System.currentTimeMillis()
            }
        } else {
            showRateDialogIfNeed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Deep-link hosts are matched on the URI, and their work is deferred with launchWhenResumed
     * until the activity is resumed. The intent action is handled separately, so a single intent
     * can trigger both.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.data?.let {
            if (it.host == "autoconnect") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                lifecycleScope.launchWhenResumed {
                    autoConnectByDeepLink(from)
                }
            }
            if (it.host == "speedtest") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                lifecycleScope.launchWhenResumed {
                    speedTestByDeepLink(from, false)
                }
            }
            if (it.host == "autospeedtest") {
                isFromDeepLink = true
                val from = it.getQueryParameter("from") ?: ""
                lifecycleScope.launchWhenResumed {
                    speedTestByDeepLink(from, true)
                }
            }
        }
        when (intent?.action) {
            "speedup" -> {
                hideOrShowBoostingAnim(true)
            }
            "fix" -> {
                ConnectModel.instance().fixConnection()
                boostConnectDialog?.dismiss()
            }
            "check" -> {
                // The splash screen is started, and the quality dialog shown here repairs the
                // connection only when confirmed.
                SplashActivity.launchSplash(this, true)
                ConnectQualityDialog(this) { confirmed ->
                    if (confirmed) {
                        ConnectModel.instance().fixConnection()
                        boostConnectDialog?.dismiss()
                    }
                }.show()
            }
            "connect" -> {
                // The click is posted so that it runs on a later main-loop turn, through the same
                // listener and tracking as a real tap.
                btnConnect.post {
                    btnConnect.performClick()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        handlePause()
    }

    /**
     * Marks the pause, stops the ad refresh loop and hides the click guide together with its
     * pending task.
     */
    private fun handlePause() {
        isInPause = true
        listHeadView.removeCallbacks(refreshAdTask)
        hideClickGuide()
    }

    /**
     * Does nothing when boostingIv has no drawable. Otherwise the drawable is treated as an
     * AnimationDrawable, and the upload and download icons switch between the boost and normal
     * images together with it.
     */
    private fun hideOrShowBoostingAnim(show: Boolean) {
        val drawable = boostingIv.drawable ?: return
        val animation = drawable as AnimationDrawable
        if (show) {
            animation.start()
            boostingIv.visibility = View.VISIBLE
            uploadIv.setImageResource(R.drawable.ic_boost_upload)
            downloadIv.setImageResource(R.drawable.ic_boost_download)
        } else {
            animation.stop()
            boostingIv.visibility = View.GONE
            uploadIv.setImageResource(R.drawable.icon_upload)
            downloadIv.setImageResource(R.drawable.icon_download)
        }
    }

    private fun hideClickGuide() {
        listHeadView.removeCallbacks(showClickGuideTask)
        fingerGuideView.hideAnimation()
        clickGuideLayout.visibility = View.GONE
    }

    private fun showClickGuideIfNeed() {
        // Moves the finger from 0 to 10 dp over 2500 ms.
        fingerGuideView.setupAnimation(0, AutoSizeUtils.dp2px(this, 10.0f), 2500L).startAnimation()
        clickGuideLayout.visibility = View.VISIBLE
    }

    override fun onStop() {
        super.onStop()
        hasLeaveMainActivity = true
    }

    /**
     * Opens the network test screen, which starts testing by itself when isAutoSpeedTest is true.
     * The deep-link action is tracked.
     */
    fun speedTestByDeepLink(from: String, isAutoSpeedTest: Boolean) {
        info("autoConnectByDeepLink: $from")
        NetworkTestActivity.startWithAutoStart(this, isAutoSpeedTest)
        PageEventLogger.trackPageAction(
            "deeplink_action", "app",
            "action" to "speedtest", "from" to from
        )
    }

    /**
     * After 1 s, connects only if no block dialog appeared and the state is still unconnected. The
     * deep-link action is tracked immediately.
     */
    fun autoConnectByDeepLink(from: String) {
        info("autoConnectByDeepLink: $from")
        postDelayed(1000L) {
            if (!showBlockDialogIfNeed()) {
                if (ConnectModel.instance().state.isUnconnected) {
                    connectServer()
                }
            }
        }

        PageEventLogger.trackPageAction(
            "deeplink_action", "app",
            "action" to "autoconnect", "from" to from
        )
    }

    /**
     * Needs no speed-up offer in progress, the premium guide not yet shown, enough app launches
     * and a live connection.
     */
    private fun showTurntableGuileIfNeed() {
        // The brand-list check is constant: "norderel" is not in the list, so the condition always
        // passes.
        if (!isInSpeedUpOffer &&
            !listOf("storm", "nova", "paperplane", "orion", "arrow", "star").contains("norderel") &&
            !AppPref.premiumUseLeadShowed &&
            AppPref.enterAppTimes >= AppBaseConfig.INSTANCE.showGuideEnterAppTimes && ConnectModel.instance().state.isConnected
        ) {
            // Posted so that btnTurntable has been laid out before its screen position is read.
            // The dialog uses that position to point at the button.
            btnTurntable.post {
                val pos = IntArray(2)
                btnTurntable.getLocationOnScreen(pos)
                val dialog = TurntableGuideDialog(this, pos, listener = {
                    startActivity(Intent(this, TurntableActivity::class.java))
                    PageEventLogger.trackPageAction(
                        "luckywheel_enter",
                        if (ConnectModel.instance().state.isConnected) {
                            "home_connected"
                        } else {
                            "home_unconnect"
                        }, "from" to "guide"
                    )
                })
                dialog.show()
                GenericEventLogger.track("luckywheel_guide")
            }
        }
    }

    /**
     * The ad refresh loop is paused while the disconnect dialog is up and restarts from its
     * dismiss block unless the activity is paused or destroyed. On confirm, the boost animation
     * stops, an interstitial is requested and the disconnect animation starts.
     */
    private fun onStopClick() {
        val dialog = DisconnectDialog(this) {
            if (it) {
                hideOrShowBoostingAnim(false)
                InterstitialAdManager.showInterstitial("disconnect_finish_interstitial")

                doDisconnectAnim()
            }
            DialogEventLogger.logDialogAction(
                "stop_dialog", "stop_confirm",
                if (it) {
                    "yes"
                } else {
                    "no"
                }, "free_server_recommend"
            )
        }
        dialog.setDismissBlock {
            if (!isDestroyed && !isInPause) {
                listHeadView.postDelayed(refreshAdTask, AppBaseConfig.INSTANCE.refreshConnectedNativeAdCD * 1000L)
            }
        }
        dialog.show()
        listHeadView.removeCallbacks(refreshAdTask)
        DialogEventLogger.logDialogView("stop_dialog", "home")
    }

    /**
     * The connection is stopped only after the disconnect animation ends and 1 more second passes.
     * AutoConnectConfig is told that connecting is not allowed before the stop, and the link
     * report screen opens afterwards.
     */
    private fun doDisconnectAnim() {
        updateConnectProgressTips("Disconnecting...", "")
        connectAnimHelper.startDisconnectAnim {
            postDelayed(1000L) {
                AutoConnectConfig.INSTANCE.setConnectAllowed(false)
                ConnectModel.instance().stopConnection()
                startActivity(Intent(this, LinkReportActivity::class.java))
            }
        }
    }

    /**
     * Applies one state to every view, animation and ad. Each branch compares the new state with
     * the previous connectState to tell a real transition from a repeated emission.
     */
    private fun setConnectState(connectState: ConnectModel.ConnectState) {
        val oldState = this.connectState
        info("setConnectState: $connectState $oldState")
        layoutConnectButton.visibility = visibility(connectState.isConnected)
        layoutSpeed.visibility = visibility(connectState.isConnected)
        textConnectTime.visibility = visibility(connectState.isConnected)
        viewDivider.visibility = visibility(connectState.isConnected)
        bannerAdLayout.visibility = visibility(!connectState.isConnected)
        imageConnectedBg.visibility = visibility(connectState.isConnected)
        if (!connectState.isConnected) {
            hideOrShowBoostingAnim(false)
        }
        // The app grid is always hidden here. The connected branch further down makes it visible
        // again when appropriate.
        appListView.visibility = View.INVISIBLE
        appListView.isEnabled = connectState.isConnected
        btnConnect.visibility = visibility(connectState.isUnconnected)
        connectProgressLayout.visibility = visibility(!connectState.isUnconnected)
        // The animation view takes an int: 0 unconnected, 1 connecting, 2 connected.
        val animState = when (connectState) {
            ConnectModel.ConnectState.Unconnected -> 0
            ConnectModel.ConnectState.Connecting -> 1
            ConnectModel.ConnectState.Connected -> 2
        }
        connectStateAnimView.setConnectState(animState)
        // Entering or staying unconnected re-posts the click guide after clickGuideDelayTime
        // seconds; any other state hides it.
        if (connectState.isUnconnected) {
            listHeadView.removeCallbacks(showClickGuideTask)
            listHeadView.postDelayed(showClickGuideTask, AppBaseConfig.INSTANCE.clickGuideDelayTime * 1000L)
        } else {
            hideClickGuide()
        }
        // The connecting animations start only on a change into Connecting, which also scrolls the
        // grid to the top. Any other call stops them, including a repeated Connecting emission.
        if (!(connectState != oldState && connectState.isConnecting)) {
            connectStateAnimView.stopConnectingAnim()
            connectAnimHelper.stopConnectingAnim()
        } else {
            appListView.scrollToPosition(0)
            connectStateAnimView.startConnectingAnim()
            connectAnimHelper.startConnectingAnim()
        }
        // The server progress is cleared only on a state change, but the animation transforms are
        // reset on every non-connected call.
        if (!connectState.isConnected) {
            if (connectState != oldState) {
                serverView.setProgress(0f)
            }
            connectAnimHelper.resetAnim()
            connectAnimViewContainer.translationX = 0f
            connectAnimViewContainer.translationY = 0f
            connectAnimViewContainer.scaleX = 1f
            connectAnimViewContainer.scaleY = 1f
            connectStateAnimView.resetAnim()
        } else {
            connectStateAnimView.showConnectedAnim()
            connectAnimHelper.showConnectedAnim()
        }
        // && binds tighter than ||. The banner ad is reloaded when unconnected, or when going from
        // Connected back to Connecting.
        if (connectState.isUnconnected || connectState.isConnecting && oldState.isConnected) {
            NativeAdManager.pickNativeAd("home_banner") { _, ad ->
                lifecycleScope.launchWhenResumed {
                    bannerAdLayout.setupAd(ad)
                }
            }
        }
        // For a repeated Connected emission the grid is simply shown. For a transition into
        // Connected, the connected native ad and animation start, then the connected ad dialog,
        // the interstitial and, 500 ms later, the speed-up offer.
        if (!(connectState != oldState && connectState.isConnected)) {
            if (connectState.isConnected) {
                StateEventLogger.track("not_show_when_show", "position" to "2")
                appListView.visibility = View.VISIBLE
                appListView.translationY = 0f
            }
        } else {
            log("start connected anim")
            showConnectedNativeAd()
            connectAnimHelper.startConnectedAnim(NoOpAction)
            showConnectedAdDialogIfNeed {
                showConnectedAd()
                postDelayed(500L) {
                    handleSpeedUpOffer()
                }
            }
            GenericEventLogger.track("navigation_bar")
        }
        // While connected, the interstitials and native ads used by later screens are preloaded,
        // and the service is marked as running.
        if (connectState.isConnected) {
            InterstitialAdManager.loadInterstitials(
                listOf(
                    "disconnect_finish_interstitial", "in_back_home_interstitial",
                    "speedtest_interstitial", "test_finish_interstitial",
                    "back_app_interstitial"
                )
            )
            log("load native: DISCONNECT_DIALOG_NATIVE")
            NativeAdManager.loadNativeAd("disconnect_dialog_native")
            log("load native: LINK_REPORT_NATIVE")
            NativeAdManager.loadNativeAd("link_report_native", null)
            VpnServiceController.setVpnRunning(true)
        }

        // Saved last, so every comparison above sees the previous state.
        this.connectState = connectState
    }

    private fun updateConnectData(connectData: ConnectModel.ConnectData) {
        // first and second hold the upload and download speeds, and last holds the elapsed
        // connection time.
        textUploadSpeed.text = FormatHelper.INSTANCE.formatSpeed(connectData.first)
        textDownloadSpeed.text = FormatHelper.INSTANCE.formatSpeed(connectData.second)
        textConnectTime.text = FormatHelper.INSTANCE.formatElapsedTime(connectData.last)
    }

    /**
     * Close codes 3, 4 and 5 with retryTimes 0 restart silently: the progress panel shows a
     * message, the code waits 1.5 s, increments the counter and reconnects. For example, a first
     * code 4 retries; a second code 4 then shows the connection-lost dialog. Codes 4 and 5 use the
     * connection-lost text and code 3 the server-unavailable text, and action 0 reconnects. Any
     * other code is only logged.
     */
    fun onConnectionClosed(it: Int) {
        if (isFinishing) {
            return
        }
        lifecycleScope.launch {
            if (retryTimes >= 1 || it !in arrayOf(5, 4, 3)) {
                log("onConnectionClosed: $it")
                if (it == 5 || it == 4) {
                    MessageDialog(this@MainActivity, getString(R.string.connection_lost_title), getString(R.string.connection_lost_message), true, true, {}) { action ->
                        if (action == 0) {
                            doReconnectAfterError()
                        }
                    }.show()
                }
                if (it == 3) {
                    MessageDialog(this@MainActivity, getString(R.string.server_unavailable_title), getString(R.string.server_unavailable_message), true, true, {}) { action ->
                        if (action == 0) {
                            doReconnectAfterError()
                        }
                    }.show()
                }
                val eventAct = when (it) {
                    3 -> "server_establish_error"
                    4 -> "revoke"
                    5 -> "connect_abort"
                    else -> ""
                }
                // Only codes 3, 4 and 5 map to a tracked error event; other codes get an empty act
                // and are not logged.
                if (eventAct.isNotEmpty()) {
                    DialogEventLogger.logDialogView("connection_error", "home", eventAct)
                }
                return@launch
            }
            // The guide is hidden and the progress panel shown so that the retry text below is
            // visible, since updateConnectProgressTips writes only to a visible panel.
            hideClickGuide()
            btnConnect.visibility = View.GONE
            connectProgressLayout.visibility = View.VISIBLE
            updateConnectProgressTips("Oops! Server Missing\u2026", "Restarting server searching immediately!")
            delay(1500L)
            retryTimes++
            connectServer()
            ConnectEventLogger.track("auto_reconnect", "act" to "auto_rec_trigger")
        }
    }

    /**
     * Reconnects when the network is up; otherwise shows the network error dialog.
     */
    private fun doReconnectAfterError() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            connectServer()
        } else {
            showNetworkErrorDialog()
        }
    }

    /**
     * A user click resets the reconnect counter. Without a current server, ConnectModel picks one.
     * A premium server needs premium time: if available, a confirmation prompt is shown. If not, a
     * choice dialog either opens the turntable or falls back to an automatic non-premium connect.
     * A normal server connects directly.
     */
    private fun connectServer(isUserClick: Boolean = false) {
        if (isUserClick) {
            retryTimes = 0
        }
        val server = currentServer()
        if (server == null) {
            ConnectModel.instance().autoConnect(false)
        } else {
            if (server.isPremium) {
                if (PremiumUseUtils.isPremiumAvailable()) {
                    PromptDialog(this, VipUseConfirmAction).show()
                    DialogEventLogger.logDialogView("vip_use_confirm_dialog_show", "home")
                    SdkEventLogger.trackSdkEvent("tem_use_vip_window")
                } else {
                    val choiceDialog = ChoiceDialog(this, {
                        if (it) {
                            startActivity(Intent(this, TurntableActivity::class.java))
                            SdkEventLogger.trackSdkEvent("tem_get_free_wheel")
                        } else {
                            ConnectModel.instance().autoConnect(false)
                            serverView.setPremium(false)
                            SdkEventLogger.trackSdkEvent("tem_get_free_connect")
                        }
                        DialogEventLogger.logDialogAction(
                            "vip_not_enough_dialog_show", "vip_not_enough_dialog_confirm",
                            if (it) {
                                "get_free"
                            } else {
                                "normal_server"
                            }, "home"
                        )
                    }, VipNotEnoughCancelAction)
                    choiceDialog.show()
                    DialogEventLogger.logDialogView("vip_not_enough_dialog_show", "home")
                    SdkEventLogger.trackSdkEvent("tem_get_vip_window")
                }
            } else {
                ConnectModel.instance().connectServer(false)
            }
        }
    }

    /**
     * Reads the model's selected server, which may be null before any server is chosen.
     */
    private fun currentServer(): Server? {
        return ConnectModel.instance().currentServer
    }

    /**
     * The trigger is disabled while leaving and enabled again afterwards. The exit is tracked with
     * the current state. Deep-link launches use the default back behaviour; others go through
     * backToHome.
     */
    private fun exit() {
        VpnServiceController.setTriggerEnabled(false)

        val connectedStatus = when {
            connectState.isConnecting -> {
                "home_connecting"
            }
            connectState.isUnconnected -> {
                "home_unconnect"
            }
            connectState.isConnected -> {
                "home_connected"
            }
            else -> ""
        }
        PageEventLogger.trackPageAction("home_back_trigger", connectedStatus)
        if (isFromDeepLink) {
            super.onBackPressed()
        } else {
            backToHome()
        }

        VpnServiceController.setTriggerResumed(true)
    }

    /**
     * If a leave native ad is loaded, its dialog decides the exit, both from its button and from
     * back inside the dialog. Otherwise two back presses within 2000 ms are needed.
     */
    override fun onBackPressed() {
        val leaveAd = NativeAdManager.getNativeAd("leave_app_native")
        if (leaveAd != null) {
            LeaveAdDialog(this, leaveAd) {
                exit()
            }.apply {
                setOnBackPressedCallback {
                    exit()
                }
            }.show()
        } else if ((System.currentTimeMillis() - pressExitTime) < 2000) {
            exit()
        } else {
            pressExitTime = System.currentTimeMillis()
            ToastUtils.show(this, "Press again to exit")
        }
    }

    /**
     * Needs the reward interstitial ready and the offer switch on. A negative frequency counts as
     * 0, which shows the offer on every connect. For frequency f, the number after '#' in
     * autoConnectCount must satisfy count % (f+1) == 1. For example, with f = 2 the counts 1, 4
     * and 7 qualify. serverType then has to match the current server, and unknown types are
     * handled like "normal".
     */
    private fun handleSpeedUpOffer() {
        if (!InterstitialAdManager.isInterstitialReady("speed_up_offer_reward")) {
            return
        }

        val speedUpOffer = ConnectConfig.parseSpeedUpOffer()
        if (speedUpOffer.switch == 0) {
            return
        }
        if (speedUpOffer.frequency < 0) {
            speedUpOffer.frequency = 0
        }
        if (speedUpOffer.frequency != 0) {
            if ((AppPref.autoConnectCount.substringAfter('#').toInt() % (speedUpOffer.frequency + 1) - 1) != 0) {
                return
            }
        }
        val type = speedUpOffer.serverType
        val server = currentServer()
        val shouldShow = when (type) {
            "normal,vip" -> true
            "normal" -> server != null && !server.isPremium
            "vip" -> server != null && server.isPremium
            else -> server != null && !server.isPremium
        }
        if (!shouldShow) {
            isInSpeedUpOffer = false
            return
        }
        isInSpeedUpOffer = true
        // On accept, the reward ad callback sets the finish-dialog flag, and
        // SpeedUpOfferRewardAction runs 1 s later. On cancel, the connected ad is offered unless
        // one was already shown. In both cases the ad refresh loop resumes and the dialog
        // reference is cleared.
        boostConnectDialog = ConfirmDialog(this) {
            if (it) {
                InterstitialAdManager.showInterstitialWithCallback("speed_up_offer_reward") {
                    isNeedToShowSpeedUpFinishDialog = true
                }
                postDelayed(1000L, SpeedUpOfferRewardAction)
            } else {
                isInSpeedUpOffer = false
                if (!hasShowConnectedAdSuccess) {
                    showConnectedAdDialogIfNeed {
                        showConnectedAd()
                    }
                }
            }
            if (!isDestroyed && !isInPause) {
                listHeadView.postDelayed(refreshAdTask, AppBaseConfig.INSTANCE.refreshConnectedNativeAdCD * 1000L)
            }
            DialogEventLogger.logDialogAction(
                "speedoffer_dialog_show", "speedoffer_dialog_confirm",
                if (it) {
                    "ok"
                } else {
                    "cancel"
                }
            )
            boostConnectDialog = null
        }
        boostConnectDialog?.show()
        // The ad refresh loop is paused while the offer dialog is up.
        listHeadView.removeCallbacks(refreshAdTask)
        DialogEventLogger.logDialogView("speedoffer_dialog_show", "home")
    }

    /**
     * With switch -1, a numeric "bucket" common param decides. A missing or non-numeric bucket
     * counts as 0. The result is (bucket in 0..49 and the after or finish interstitial is ready)
     * or the third one is ready; for example, bucket 75 with only the third ready still gives
     * true. With switch 1, any of the three ready interstitials is enough. Any other switch gives
     * false. The callback runs from the dialog's lambda when the dialog is shown, and immediately
     * otherwise.
     */
    private fun showConnectedAdDialogIfNeed(callback: (() -> Unit)? = null) {
        val switch = ConnectedAdConfig.INSTANCE.connectedAdShowingDialogSwitch
        val shouldShowNativeAd = if (switch == -1) {
            val bucket = CommonParams.getParams()["bucket"] as String?
            val showDialog = try {
                bucket?.toInt()
            } catch (e: Exception) {
                0
            } ?: 0
            (showDialog in 0..49 && (InterstitialAdManager.isInterstitialReady("connect_finish_after_interstitial") ||
                InterstitialAdManager.isInterstitialReady("connect_finish_interstitial")) ||
                InterstitialAdManager.isInterstitialReady("connect_finish_3_interstitial"))
        } else if (switch == 1) {
            (InterstitialAdManager.isInterstitialReady("connect_finish_after_interstitial") ||
                InterstitialAdManager.isInterstitialReady("connect_finish_interstitial")) ||
                InterstitialAdManager.isInterstitialReady("connect_finish_3_interstitial")
        } else {
            false
        }
        if (shouldShowNativeAd) {
            ActivityBoundDialog(this) {
                callback?.invoke()
            }.show()
        } else {
            callback?.invoke()
        }
    }

    /**
     * Tries the three connect-finish interstitials in order, and the first one that shows ends the
     * chain and is released. hasShowConnectedAdSuccess is reset first, so it is true only if this
     * call showed an ad. In the background nothing is shown and the failure is tracked.
     */
    private fun showConnectedAd() {
        ConnectedAdConfig.INSTANCE.setConnectedAdShowing(false)
        SdkEventLogger.trackSdkEvent("tem_int_do_show")
        hasShowConnectedAdSuccess = false
        if (!VpnServiceController.isAppForeground()) {
            SdkEventLogger.trackSdkEvent("tem_int_show_failed_background")
            PageEventLogger.trackPageAction("connect_ad_background_fail", "")
            return
        }
        if (InterstitialAdManager.showInterstitialWithCallback("connect_finish_after_interstitial", EnableFlagAction)) {
            hasShowConnectedAdSuccess = true
            info("show connect finish after ad")
            SdkEventLogger.trackSdkEvent("tem_int_show_after_suc")
            SdkEventLogger.trackSdkEvent("tem_int_show_suc")
            InterstitialAdManager.releaseInterstitial("connect_finish_after_interstitial")
        } else if (InterstitialAdManager.showInterstitialWithCallback("connect_finish_interstitial", SecondEnableFlagAction)) {
            hasShowConnectedAdSuccess = true
            info("show connect finish ad")
            SdkEventLogger.trackSdkEvent("tem_int_show_not_after_suc")
            SdkEventLogger.trackSdkEvent("tem_int_show_suc")
            InterstitialAdManager.releaseInterstitial("connect_finish_interstitial")
        } else if (InterstitialAdManager.showInterstitialWithCallback("connect_finish_3_interstitial", ThirdEnableFlagAction)) {
            hasShowConnectedAdSuccess = true
            info("show connect finish ad")
            SdkEventLogger.trackSdkEvent("tem_int_show_after_3_suc")
            SdkEventLogger.trackSdkEvent("tem_int_show_suc")
            InterstitialAdManager.releaseInterstitial("connect_finish_3_interstitial")
        }
    }

    /**
     * Only while connected: any pending refresh is cancelled and an ad is picked. After it is
     * shown, the next refresh is posted unless the activity is paused or destroyed. This forms a
     * repeating refresh loop while the screen is resumed.
     */
    private fun showConnectedNativeAd() {
        if (isDestroyed) {
            return
        }
        if (ConnectModel.instance().state.isConnected) {
            listHeadView.removeCallbacks(refreshAdTask)
            NativeAdManager.pickNativeAd("connected_page_native") { hasDirectAd, ad ->
                lifecycleScope.launch {
                    listHeadView.showNativeAd(ad, !hasDirectAd)
                    if (!isDestroyed && !isInPause) {
                        listHeadView.postDelayed(refreshAdTask, AppBaseConfig.INSTANCE.refreshConnectedNativeAdCD * 1000L)
                    }
                }
            }
        }
    }

    private fun updateAppInfos(apps: List<PackageUtils.AppInfo>) {
        info("add app infos ${apps.size}")
        // sortedBy is stable, so apps keep the model's order within each type, and lower types
        // come first.
        val data = apps.map {
            AppListAdapter.ItemData(it.type, it.name, it.icon, it)
        }.sortedBy { it.type }

        appAdapter.setData(data)
        appAdapter.notifyDataSetChanged()
    }

    private fun onOperationClick(appInfo: PackageUtils.AppInfo, area: String) {
        AppRecommendManager.INSTANCE.onRecommendClick(this, appInfo, area)
    }

    /**
     * Clears the permission callback so ConnectModel can no longer start permission requests here,
     * and releases the animation helper.
     */
    override fun onDestroy() {
        super.onDestroy()
        ConnectModel.instance().fetchVpnPermission = null
        connectAnimHelper.release()
    }

    /**
     * Stage 1 stops the text rotation and shows the search text with a random count from 120 to
     * 239. Stage 2 starts a coroutine that changes the texts every 8 s: initializing at 0 s,
     * protocol at 8 s, start at 16 s, then finalizing from 24 s on until it is cancelled. Stage 3
     * cancels it and shows the connected text. Other values are ignored.
     */
    fun onConnectProgress(progress: Int) {
        if (isFinishing) {
            return
        }

        when (progress) {
            1 -> {
                connectProcessJob?.cancel()
                val title = resources.getString(R.string.searching_server)
                val desc = """
                    Finding the quickest server that is available at the moment, please be patient. There are currently about ${Random.nextInt(120) + 120} servers around you available. Matching the fastest one that fits your location.
                """.trimIndent()
                updateConnectProgressTips(title, desc)
            }
            2 -> {
                connectProcessJob = lifecycleScope.launch {
                    var index = 0
                    while (isActive) {
                        when (index) {
                            0 -> {
                                val title = "Initializing connection..."
                                val desc = "Quickest server Founded! Now preparing connection. Cleaning server status and speed to make sure it\u2019s ready to be connected to."
                                updateConnectProgressTips(title, desc)
                            }
                            1 -> {
                                val title = "Checking protocol..."
                                val desc = "Selecting the protocol that is most fit for this connection; make sure there will not be any interruption after successfully connected to that server."
                                updateConnectProgressTips(title, desc)
                            }
                            2 -> {
                                val title = "Start Connection..."
                                val desc = "Protocol selected! Starting up the connection tunnel. To make the connection more reliable, we have to run some tests, after which the connection will be fast and stable."
                                updateConnectProgressTips(title, desc)
                            }
                            else -> {
                                val title = "Finalizing Connection..."
                                val desc = "We are almost there! Now we are encrypting the connection to make sure there will not be any privacy leakage."
                                updateConnectProgressTips(title, desc)
                            }
                        }
                        delay(8000L)
                        index++
                    }
                }
            }
            3 -> {
                connectProcessJob?.cancel()
                val title = "Connected!"
                val desc = "Enjoy the vast world!"
                updateConnectProgressTips(title, desc)
            }
        }
    }

    /**
     * Writes only while the progress panel is visible, so texts sent while the connect button is
     * showing are dropped.
     */
    private fun updateConnectProgressTips(title: String, desc: String) {
        if (connectProgressLayout.visibility == View.VISIBLE) {
            connectProgressTitle.text = title
            connectProgressDesc.text = desc
        }
    }
}
