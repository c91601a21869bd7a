/*
 * Keeps the app's VPN connection state and drives connecting, changing server, disconnecting and
 * the ad shown after a connect, all on top of VpnManager. Callers start work through autoConnect,
 * connectServer, fixConnection or stopConnection, and all but the last go through connectInner.
 * The SDK answers through onActionChanged, onConnectionClosed, onVpnStatusUpdate and
 * onServerSelected, which init registers. On ACTION_VPN_SUCCESS the model first runs an
 * interstitial flow chosen by remote config, and only onVpnActionSuccess at its end sets
 * Connected. The report flags, connectTime and connectType are shared between a request and the
 * callbacks that report its outcome.
 */
package com.free.vpn.norderel.main.model

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.log2.Logger
import app.common.InitHelper
import app.ads.InterstitialAdManager
import app.ads.NativeAdManager
import app.packages.ConnectConfig
import app.packages.ServerUtils
import app.analytics.events.GenericEventLogger
import app.analytics.events.PageEventLogger
import app.analytics.events.SdkEventLogger
import app.analytics.events.VpnTestEventLogger
import app.log.AppPref
import ads.remoteconfig.AdConfigRegistry
import app.log2.VpnConnector
import app.log2.VpnEventListener
import app.log2.VpnManager
import com.free.vpn.norderel.VpnApplication
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Implements VpnEventListener so the SDK's status callbacks land here, and Logger, whose TAG is
 * overridden below.
 */
class ConnectModel : ViewModel(), VpnEventListener, Logger {

    /**
     * Three states only: isDisconnected and isUnconnected both test for Unconnected, because there
     * is no separate disconnecting state.
     */
    enum class ConnectState {
        Unconnected,
        Connecting,
        Connected;

        val isConnected get() = this == Connected
        val isConnecting get() = this == Connecting
        val isUnconnected get() = this == Unconnected
        val isDisconnected get() = this == Unconnected
    }

    companion object {
        /**
         * One shared instance built directly in the companion; getInstance and instance both
         * return this same object.
         */
        val INSTANCE = ConnectModel()

        fun getInstance() = INSTANCE

        fun instance() = INSTANCE
        /**
         * Action strings compared in onActionChanged; ACTION_FETCH_SERVERS,
         * ACTION_VPN_DISCONNECTING and ACTION_ESTABLISH_SERVICE match there but do nothing.
         */
        const val ACTION_FETCH_SERVERS = "com.miderex.vpnsdk.ACTION_FETCH_SERVERS"
        const val ACTION_CONNECTING = "com.miderex.vpnsdk.ACTION_VPN_CONNECTING"
        const val ACTION_VPN_STOP = "com.miderex.vpnsdk.ACTION_VPN_STOP"
        const val ACTION_VPN_SUCCESS = "com.miderex.vpnsdk.ACTION_VPN_SUCCESS"
        const val ACTION_VPN_FAIL = "com.miderex.vpnsdk.ACTION_VPN_FAIL"
        const val ACTION_VPN_DISCONNECTING = "com.miderex.vpnsdk.ACTION_VPN_DISCONNECTING"
        const val ACTION_ESTABLISH_SERVICE = "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE"

        /**
         * Close codes compared in onConnectionClosed.
         */
        const val STOP_REASON_NORMAL = 1
        const val STOP_REASON_CHANGE_SERVER = 2
        const val STOP_REASON_ESTABLISH_ERROR = 3
        const val STOP_REASON_ANDROID_REVOKE = 4
        const val STOP_REASON_CONNECTION_ABORT = 5
        const val STOP_REASON_SYSTEM_EXIT = 6

        /**
         * Steps sent through onConnectProgress: START_CONNECT from connectInner, LOAD_AD from
         * handleVpnConnected and CONNECTED at the start of onVpnActionSuccess; DEFAULT is not sent
         * by this class.
         */
        const val CONNECT_PROGRESS_DEFAULT = 0
        const val CONNECT_PROGRESS_START_CONNECT = 1
        const val CONNECT_PROGRESS_LOAD_AD = 2
        const val CONNECT_PROGRESS_CONNECTED = 3
    }
    /**
     * Traffic snapshot posted by onVpnStatusUpdate. Only first, second and last are kept as
     * properties; the other constructor parameters are accepted but not stored.
     */
    class ConnectData(
        val first: Long,
        val second: Long,
        host: String,
        hostCode: Int,
        abbreviation: String,
        countryCode: Int,
        offer: Boolean,
        val last: Long
    )

    /**
     * Final numbers of a closed connection, built by onConnectionClosed. Only third, fourth and
     * time are stored, and they are read again as upload, download and duration; the other
     * parameters are not kept.
     */
    class ConnectResult(
        first: Long,
        second: Long,
        val third: Long,
        val fourth: Long,
        host: String,
        hostCode: Int,
        abbreviation: String,
        countryCode: Int,
        offer: Boolean,
        code: Int,
        val time: Long
    ) {
        val upload get() = third
        val download get() = fourth
        val duration get() = time
    }
    override val TAG = "connect-model"

    /**
     * Starts as Unconnected in init. connectInner sets Connecting and onVpnActionSuccess sets
     * Connected. stopConnection, ACTION_VPN_STOP and onConnectionClosed bring it back to
     * Unconnected.
     */
    private val _state = MutableLiveData<ConnectState>()

    private val _connectData = MutableLiveData<ConnectData>()
    private val _connectResult = MutableLiveData<ConnectResult>()

    /**
     * Only its value ever changes. It is filled from AppPref at start, then by connectInner when a
     * server is given, and by onServerSelected.
     */
    private var _currentServer = MutableLiveData<Server>()

    private val _servers = MutableLiveData<List<ServerUtils.ServerGroup>>()

    /**
     * Looked up through VpnApplication each time it is read.
     */
    private val context get() = VpnApplication.getAppContext()

    /**
     * Sets the from field of the connect_country event: true after autoConnect, false after a
     * manual connect or fixConnection.
     */
    private var isAutoConnect = false

    /**
     * connectInner sets both to true. Whichever of onVpnActionSuccess or onVpnActionError runs
     * first clears the other side, so each request sends at most one connect_result event.
     */
    private var canDoSuccessReport = false
    private var canDoFailReport = false

    /**
     * Set by connectInner. Failure and connect_error events measure result_return_time from it.
     */
    private var connectTime = 0L

    /**
     * One of change, fix or connect, chosen in connectInner and sent with the result and error
     * events.
     */
    private var connectType = ""

    /**
     * Set when connectInner asks for a server change, so the ACTION_VPN_STOP that follows does not
     * drop the state to Unconnected. ACTION_CONNECTING, ACTION_VPN_STOP and onVpnActionSuccess
     * clear it.
     */
    private var isReconnect = false

    /**
     * True while a permission request waits for its answer; this class only writes it.
     */
    private var isFetchVpnPermission = false

    /**
     * Set by the UI to receive the CONNECT_PROGRESS steps; when null, nobody receives them.
     */
    var onConnectProgress: ((Int) -> Unit)? = null

    /**
     * Called with the close code from onConnectionClosed; any exception it throws is caught and
     * logged there.
     */
    var onConnectionClosed: ((Int) -> Unit)? = null

    /**
     * Must ask for VPN permission and send true or false on the channel it is given; observeState
     * forwards that answer to the SDK.
     */
    var fetchVpnPermission: ((channel: Channel<Boolean>) -> Unit)? = null

    /**
     * connectInner resets it to false on each request and onVpnActionSuccess sets it to true;
     * connect_error reports it as has_connected.
     */
    private var hasConnected = false

    init {
        // Set synchronously, so state reads Unconnected before the coroutines below run.
        _state.value = ConnectState.Unconnected

        viewModelScope.launch(Dispatchers.Main) {
            // When the SDK status is anything other than 1, the SDK is set up again before the
            // listeners are registered.
            if (InitHelper.getVpnStatus() != 1) {
                VpnTestEventLogger.instance.trackVpnTestPoint("reinstall_vpn_sdk")
                InitHelper.initVpnSdk()
            }
            // Registers this model so the SDK calls the VpnEventListener overrides at the bottom
            // of the class.
            VpnManager.registerVpnStatusListener(this@ConnectModel)
            VpnManager.registerConnectingListener(object : VpnConnector {

                override fun observeState(callback: Channel<Boolean>) {
                    info("onFetchVpnPermission")
                    val answer = Channel<Boolean>()
                    // The permission answer arrives on the private channel answer from whoever handles
                    // fetchVpnPermission; this coroutine waits for it, clears isFetchVpnPermission
                    // and forwards the answer to the SDK's channel. If fetchVpnPermission is null,
                    // nothing ever sends on answer and this coroutine stays suspended until the
                    // ViewModel is cleared.
                    viewModelScope.launch {
                        val granted = answer.receive()
                        log("onFetchVpnPermission receive: $granted")
                        isFetchVpnPermission = false
                        // offer does not suspend: if the SDK's channel cannot take the value at
                        // once, the value is dropped rather than waited for.
                        callback.offer(granted)
                    }
                    // Set before the handler runs; the coroutine above clears it once the answer
                    // arrives.
                    isFetchVpnPermission = true
                    fetchVpnPermission?.invoke(answer)
                }

                override fun disconnect() {
                    // Not handle
                }

                override fun reconnect() {
                    // Not handle
                }

                // Despite its name, this starts no connection. It only sends analytics for an SDK
                // connect error on the given server, with error code -100.
                override fun connect(
                    server: Server,
                    currentDropRate: Float?,
                    currentFailRate: Float?,
                    currentUnblockRate: Float?
                ) {
                    info("onServerError: ${server.serverId}, dropRate: $currentDropRate")
                    SdkEventLogger.instance.trackSdkEvent("tem_sdk_connect_error")
                    PageEventLogger.instance.trackPageAction(
                        "server_connect_error", "sdk",
                        "error_code" to "-100"
                    )

                }
            })
        }

        viewModelScope.launch {
            // Restores the server that onServerSelected saved in an earlier run.
            _currentServer.value = AppPref.getCurrentServer()
        }
    }

    /**
     * Asks VpnManager for a server change when isReconnect is true, otherwise for a fresh connect,
     * then moves the model to Connecting. A non-null server builds Builder(3) with withCity; a
     * null server builds Builder(4) with only the nation. Both configs take the priority country
     * and the premium flag. Example: connectServer(server) while Connected takes the change
     * branch, reports action change and makes that server current.
     */
    private fun connectInner(server: Server?, isReconnect: Boolean, isVip: Boolean) {
        SdkEventLogger.instance.trackSdkEvent("tem_request_to_sdk")
        info("start connect: ${server?.serverId}, changeServer: $isReconnect, isVip=$isVip")

        // Arms exactly one outcome report for this new request.
        canDoSuccessReport = true
        canDoFailReport = true

        if (isReconnect) {
            SdkEventLogger.instance.trackSdkEvent("tem_request_to_sdk_change")

            if (server != null) {
                VpnManager.changeServer(
                    context,
                    ConnectionConfig.Builder(3)
                        .withRates(1f, 1f, 1f)
                        .withCity(server)
                        .withNation(getPriorityCountry())
                        .withPremium(isVip)
                        .build()
                )
            } else {
                VpnManager.changeServer(
                    context,
                    ConnectionConfig.Builder(4)
                        .withRates(1f, 1f, 1f)
                        .withNation(getPriorityCountry())
                        .withPremium(isVip)
                        .build()
                )
            }

            // Makes onActionChanged ignore the stop event that belongs to this server change.
            this.isReconnect = true
        } else {

            SdkEventLogger.instance.trackSdkEvent("tem_request_to_sdk_connect")

            if (server != null) {
                Log.e("TEST",
                    "abbreviation:"+server.abbreviation+" cityId:"+server.cityId
                    +" cityName:"+server.cityName+" " +
                        " config:"+server.config+
                        " nation:"+server.nation+" serverId:"+server.serverId+" rating:"
                            +server.rating+" ")
                VpnManager.connect(
                    context,
                    ConnectionConfig.Builder(3)
                        .withRates(1f, 1f, 1f)
                        .withCity(server)
                        .withNation(getPriorityCountry())
                        .withPremium(isVip)
                        .build()
                )
            } else {
                VpnManager.connect(
                    context,
                    ConnectionConfig.Builder(4)
                        .withRates(1f, 1f, 1f)
                        .withNation(getPriorityCountry())
                        .withPremium(isVip)
                        .build()
                )
            }
        }

        // state is still the state before this request, because Connecting is only set further
        // down. A given server always reads change, even on a first connect. fix needs a connected
        // state and no server, which covers fixConnection and autoConnect while connected.
        val action = when {
            server != null -> "change"
            state.isConnected -> "fix"
            else -> "connect"
        }
        val serverType = if (isVip) "vip" else "normal"
        PageEventLogger.instance.trackPageAction(
            "connect_request", "sdk",
            "type" to action, "server_type" to serverType
        )

        // Reset before the new attempt, so has_connected and result_return_time describe this
        // attempt only.
        hasConnected = false
        connectType = action
        connectTime = System.currentTimeMillis()

        // With no server given, _currentServer keeps its old value until onServerSelected reports
        // the SDK's choice.
        if (server != null) {
            _currentServer.value = server
        }
        _state.value = ConnectState.Connecting

        onConnectProgress?.invoke(CONNECT_PROGRESS_START_CONNECT)
    }

    /**
     * Shows the interstitial if one is ready; [result] hears true once it was shown and has
     * closed, or false at once when none could be shown.
     */
    private fun showInterstitialWithCallback(placementId: String, result: (Boolean) -> Unit) {
        if (!InterstitialAdManager.showInterstitialWithCallback(placementId) { -> result(true) }) {
            result(false)
        }
    }

    /**
     * Empty when no server is known; otherwise vip or normal from isPremium. Used as server_type
     * in the result and error events.
     */
    private fun getServerType(): String {
        return when {
            currentServer == null -> ""
            currentServer!!.isPremium -> "vip"
            else -> "normal"
        }
    }

    /**
     * Reads a random country config from ConnectConfig. Switch 0, or a null or empty list, gives
     * US; otherwise the first list entry is upper-cased in the default locale. Example: a list
     * starting with de gives DE.
     */
    private fun getPriorityCountry(): String {
        val priorityBean = ConnectConfig.pickRandomCountry()
        return when {
            priorityBean.switch == 0 -> "US";
            priorityBean.countryList.isNullOrEmpty() -> {
                "US";
            }
            else -> {
                priorityBean.countryList[0].uppercase(Locale.getDefault());
            }
        }
    }

    /**
     * adCostTime marks the start of the ad flow and loadType records the chosen strategy;
     * onVpnActionSuccess sends both in load_connected_ad.
     */
    private var adCostTime = 0L
    private var loadType = 0
    private fun handleVpnConnected() {
        // Incremented before any ad loader runs, so the first connect makes it 1 and still uses
        // firstLoadConnectAdTimeout.
        AppPref.vpnConnectTimes++

        info("connected")

        // Time from the request to the SDK's success; onVpnActionSuccess reports it as
        // result_return_time.
        val connectCostTime = System.currentTimeMillis() - connectTime

        onConnectProgress?.invoke(CONNECT_PROGRESS_LOAD_AD)
        handleSucWithAlwaysLoadAd(connectCostTime)
    }

    /**
     * Remote config picks the strategy, default 1. Style 0 tries two placements one after the
     * other, 1 asks two placements without waiting between them, and 2 tries three in a row. Any
     * other value falls back to 0.
     */
    private fun handleSucWithAlwaysLoadAd(connectCostTime: Long) {
        adCostTime = System.currentTimeMillis()
        loadType = when (AdConfigRegistry.getPreferences("buss", "connect_int_load_strategy").getInt("style", 1)) {
            0 -> { loadAdNormal(connectCostTime); 0 }
            1 -> { loadAdSyncTwo(connectCostTime); 1 }
            2 -> { loadAdAsyncThree(connectCostTime); 2 }
            else -> { loadAdNormal(connectCostTime); 0 }
        }
    }

    /**
     * Waits connectedDelayTime seconds and preloads the native ads. Then it tries
     * connect_finish_after_interstitial and, only if that one cannot show,
     * connect_finish_interstitial. The first ad that shows and closes ends the flow with adLoaded
     * true; otherwise the flow ends with adLoaded false when the timeout runs out. Example: a 2 s
     * delay and a 10 s timeout leave remain at 8 s, so with no ad, success comes about 10 s after
     * the connect.
     */
    private fun loadAdNormal(connectCostTime: Long) {
        val delay = ConnectConfig.connectedDelayTime * 1000L
        val timeout = when {
            AppPref.vpnConnectTimes > 1 -> ConnectConfig.loadConnectAdTimeout
            else -> ConnectConfig.firstLoadConnectAdTimeout
        } * 1000L

        // If the timeout is shorter than the delay, remain is negative and delay(remain) returns
        // at once.
        val remain = timeout - delay
        info("delay connected: $timeout, delay: $delay, remain: $remain")
        viewModelScope.launch {
            delay(delay)
            // Guards onVpnActionSuccess so it runs only once. The ad callbacks check isActive
            // first, so none of them acts after cancel.
            var finish = true
            SdkEventLogger.instance.trackSdkEvent("tem_int_request_start")
            if (ConnectConfig.parseSpeedUpOffer().switch == 1) { //1:使用
                InterstitialAdManager.releaseInterstitial("speed_up_offer_reward")
            }
            NativeAdManager.loadNativeAd("connected_page_native")
            NativeAdManager.loadNativeAd("leave_app_native")
            showInterstitialWithCallback(
                "connect_finish_after_interstitial"
            ) { result ->
                if (!isActive) {
                    return@showInterstitialWithCallback
                }
                if (result) {
                    if (finish) {
                        finish = false
                        SdkEventLogger.instance.trackSdkEvent("tem_int_load_after_suc")
                        onVpnActionSuccess(connectCostTime, adLoaded = true)
                        // Cancelling the launched scope ends the wait in delay(remain), so the
                        // timeout path does not report a second success.
                        cancel()
                    }
                    return@showInterstitialWithCallback
                }
                // The second placement is tried only after the first one reports false.
                showInterstitialWithCallback(
                    "connect_finish_interstitial"
                ) { result ->
                    if (!isActive) {
                        return@showInterstitialWithCallback
                    }
                    if (result) {
                        if (finish) {
                            finish = false
                            SdkEventLogger.instance.trackSdkEvent("tem_int_load_not_after_suc")
                            onVpnActionSuccess(connectCostTime, adLoaded = true)
                            cancel()
                        }
                        return@showInterstitialWithCallback
                    }
                }
            }
            // Waits only the part of the timeout left after the first delay. If neither placement
            // can show, nothing more happens until this wait ends.
            delay(remain)
            if (finish) {
                finish = false
                SdkEventLogger.instance.trackSdkEvent("tem_int_not_show_load")
                onVpnActionSuccess(connectCostTime, adLoaded = false)

                cancel()
            }

        }
    }

    /**
     * Same timing as loadAdNormal, plus a third placement, connect_finish_3_interstitial, tried
     * after the first two report false. An ad shown and closed from any of the three reports
     * adLoaded true.
     */
    private fun loadAdAsyncThree(connectCostTime: Long) {
        val delay = ConnectConfig.connectedDelayTime * 1000L
        val timeout = when {
            AppPref.vpnConnectTimes > 1 -> ConnectConfig.loadConnectAdTimeout
            else -> ConnectConfig.firstLoadConnectAdTimeout
        } * 1000L
        val remain = timeout - delay
        info("delay connected: $timeout, delay: $delay, remain: $remain")
        viewModelScope.launch {
            delay(delay)
            var finish = true
            SdkEventLogger.instance.trackSdkEvent("tem_int_request_start")
            if (ConnectConfig.parseSpeedUpOffer().switch == 1) { //1:使用
                InterstitialAdManager.releaseInterstitial("speed_up_offer_reward")
            }
            NativeAdManager.loadNativeAd("connected_page_native")
            NativeAdManager.loadNativeAd("leave_app_native")
            showInterstitialWithCallback(
                "connect_finish_after_interstitial"
            ) { result ->
                if (!isActive) {
                    return@showInterstitialWithCallback
                }
                if (result) {
                    if (finish) {
                        finish = false
                        SdkEventLogger.instance.trackSdkEvent("tem_int_load_after_suc")
                        onVpnActionSuccess(connectCostTime, adLoaded = true)
                        cancel()
                    }
                    return@showInterstitialWithCallback
                }
                showInterstitialWithCallback(
                    "connect_finish_interstitial"
                ) { result ->
                    if (!isActive) {
                        return@showInterstitialWithCallback
                    }
                    if (result) {
                        if (finish) {
                            finish = false
                            SdkEventLogger.instance.trackSdkEvent("tem_int_load_not_after_suc")
                            onVpnActionSuccess(connectCostTime, adLoaded = true)
                            cancel()
                        }
                        return@showInterstitialWithCallback
                    }
                    showInterstitialWithCallback(
                        "connect_finish_3_interstitial"
                    ) { result ->
                        if (!isActive) {
                            return@showInterstitialWithCallback
                        }
                        if (result) {
                            if (finish) {
                                finish = false
                                SdkEventLogger.instance.trackSdkEvent("tem_int_load_after_3_suc")
                                onVpnActionSuccess(connectCostTime, adLoaded = true)
                                cancel()
                            }
                            return@showInterstitialWithCallback
                        }
                        // When the third placement also cannot show, success is reported at once
                        // with adLoaded false. cancel then skips the timeout wait below.
                        if (finish) {
                            finish = true
                            onVpnActionSuccess(connectCostTime, adLoaded = false)
                            cancel()
                        }
                    }
                }
            }
            delay(remain)
            if (finish) {
                finish = false
                SdkEventLogger.instance.trackSdkEvent("tem_int_not_show_load")
                onVpnActionSuccess(connectCostTime, adLoaded = false)
                cancel()
            }

        }
    }

    /**
     * Asks connect_finish_interstitial and then connect_finish_after_interstitial without waiting
     * for the first one's answer. The first ad shown and closed reports adLoaded true. check keeps
     * onVpnActionSuccess to a single call. The timeout after remain still ends the flow when an ad
     * is showing but has not closed.
     */
    private fun loadAdSyncTwo(connectCostTime: Long) {
        val delay = ConnectConfig.connectedDelayTime * 1000L
        val timeout = when {
            AppPref.vpnConnectTimes > 1 -> ConnectConfig.loadConnectAdTimeout
            else -> ConnectConfig.firstLoadConnectAdTimeout
        } * 1000L
        val remain = timeout - delay
        info("delay connected: $timeout, delay: $delay, remain: $remain")
        viewModelScope.launch {
            delay(delay)
            SdkEventLogger.instance.trackSdkEvent("tem_int_request_start")
            var check = true
            if (ConnectConfig.parseSpeedUpOffer().switch == 1) { //1:使用
                InterstitialAdManager.releaseInterstitial("speed_up_offer_reward")
            }
            NativeAdManager.loadNativeAd("connected_page_native")
            NativeAdManager.loadNativeAd("leave_app_native")

            // Shared by both callbacks; it counts the placements that reported false.
            var count = 0
            showInterstitialWithCallback(
                "connect_finish_interstitial"
            ) { result ->
                if (!isActive) {
                    return@showInterstitialWithCallback
                }
                if (result) {
                    if (check) {
                        check = false
                        SdkEventLogger.instance.trackSdkEvent("tem_int_load_not_after_suc")
                        onVpnActionSuccess(connectCostTime, adLoaded = true)
                        cancel()
                    }
                    return@showInterstitialWithCallback
                }
                // Example: the first placement cannot show, so count becomes 1. The second cannot
                // either, so count becomes 2 and success with adLoaded false comes at once,
                // without the timeout.
                count++
                if (count >= 2) {
                    if (check) {
                        check = false
                        onVpnActionSuccess(connectCostTime, adLoaded = false)
                        cancel()
                    }
                }
            }
            showInterstitialWithCallback(
                "connect_finish_after_interstitial"
            ) { result ->
                if (!isActive) {
                    return@showInterstitialWithCallback
                }
                if (result) {
                    if (check) {
                        check = false
                        SdkEventLogger.instance.trackSdkEvent("tem_int_load_after_suc")
                        onVpnActionSuccess(connectCostTime, adLoaded = true)
                        cancel()
                    }
                    return@showInterstitialWithCallback
                }
                count++
                if (count >= 2) {
                    if (check) {
                        check = false
                        onVpnActionSuccess(connectCostTime, adLoaded = false)
                        cancel()
                    }
                }
            }
            delay(remain)
            if (check) {
                check = false
                SdkEventLogger.instance.trackSdkEvent("tem_int_not_show_load")
                onVpnActionSuccess(connectCostTime, adLoaded = false)
                cancel()
            }

        }
    }

    /**
     * Sends the failure outcome of the current request, measured from connectTime. Clearing
     * canDoSuccessReport means a later success for this request sends no connect_result. The state
     * is left untouched.
     */
    private fun onVpnActionError() {
        val currentServer = currentServer

        val useTime = System.currentTimeMillis() - connectTime

        // 成功和失败是互斥的
        canDoSuccessReport = false
        if (canDoFailReport) {
            canDoFailReport = false
            val country = currentServer?.abbreviation ?: ""
            val city = currentServer?.cityName ?: ""
            PageEventLogger.instance.trackPageAction(
                "connect_result", "sdk",
                "result" to "no",
                "result_return_time" to useTime.toString(),
                "connect_type" to connectType,
                "connect_loc" to country,
                "connect_city" to city,
                "vpn_sdk_version" to VpnManager.apiGetVersionCode().toString(),
                "server_type" to getServerType()
            )
        }
    }

    /**
     * The ad loaders call it once per flow. It sends CONNECTED progress, then waits 1.5 s before
     * setting Connected, so observers see the new state only after that pause. It also clears
     * isReconnect and canDoFailReport and sets hasConnected. load_connected_ad times the whole ad
     * flow from adCostTime.
     */
    fun onVpnActionSuccess(connectCostTime: Long, adLoaded: Boolean) {
        viewModelScope.launch {
            onConnectProgress?.invoke(CONNECT_PROGRESS_CONNECTED)
            delay(1500)
            SdkEventLogger.instance.trackSdkEvent("tem_sdk_connect_suc")
            if (adLoaded) {
                SdkEventLogger.instance.trackSdkEvent("tem_int_load_suc")
            }
            // Read after the pause, so the reported server is the one current at that moment.
            val currentServer = currentServer
            _state.value = ConnectState.Connected
            isReconnect = false
            hasConnected = true
            canDoFailReport = false
            GenericEventLogger.instance.track("load_connected_ad",
                "time" to (System.currentTimeMillis() - adCostTime).toString(),
                "type" to loadType.toString(),
                "result" to adLoaded.toString())

            // 成功和失败是互斥的
            if (canDoSuccessReport) {
                canDoSuccessReport = false
                val country = currentServer?.abbreviation ?: ""
                val city = currentServer?.cityName ?: ""
                PageEventLogger.instance.trackPageAction(
                    "connect_result", "sdk",
                    "result" to "yes",
                    "result_return_time" to connectCostTime.toString(),
                    "connect_type" to connectType,
                    "connect_loc" to country,
                    "connect_city" to city,
                    "vpn_sdk_version" to VpnManager.apiGetVersionCode().toString(),
                    "server_type" to getServerType()
                )
            }
        }
    }

    /**
     * Read-only views of the private LiveData. state falls back to Unconnected when the value is
     * null.
     */
    val serverData get() = _servers as LiveData<List<ServerUtils.ServerGroup>>

    val stateData get() = _state as LiveData<ConnectState>

    val connectData get() = _connectData as LiveData<ConnectData>

    val connectResult get() = _connectResult as LiveData<ConnectResult>

    val state get() = _state.value ?: ConnectState.Unconnected

    val currentServer get() = _currentServer.value

    val currentServerData get() = _currentServer as LiveData<Server>

    /**
     * A fetch error is logged and posts an empty list, so observers get a value either way.
     */
    fun loadServers() {
        viewModelScope.launch {
            val group = try {
                ServerUtils.getServerGroup()
            } catch (e: Throwable) {
                logThrowable("get servers error", e)
                listOf()
            }
            info("load server group: ${group.size}")
            _servers.value = group
        }
    }

    /**
     * Requests a server change only when already Connected; from Connecting or Unconnected it asks
     * for a fresh connect. No server is named, so VpnManager picks one.
     */
    fun autoConnect(isVip: Boolean) {
        info("autoConnect: $isVip")
        isAutoConnect = true
        connectInner(null, state.isConnected, isVip)
    }
    /**
     * Any state other than Unconnected, Connecting included, turns this into a server change
     * request.
     */
    fun connectServer(isVip: Boolean) {
        var changeServer = !state.isUnconnected
        isAutoConnect = false
        connectInner(null, changeServer, isVip)
    }
    /**
     * The VIP flag comes from the chosen server itself.
     */
    fun connectServer(server: Server) {
        val changeServer = !state.isUnconnected
        info("connectServer: ${server.serverId}, isChange: $changeServer")
        isAutoConnect = false
        connectInner(server, changeServer, server.isPremium)
    }

    /**
     * Always asks for a change without a server. It keeps the premium flag of the current server,
     * or false when none is known.
     */
    fun fixConnection() {
        info("fixConnection")
        isAutoConnect = false
        connectInner(null, true, currentServer?.isPremium ?: false)
    }

    /**
     * Returns early when already Unconnected. Otherwise the state drops at once, without waiting
     * for the SDK's stop event.
     */
    fun stopConnection() {
        if (state === ConnectState.Unconnected) {
            return
        }
        info("stop connection")
        VpnManager.disconnect(context)
        _state.value = ConnectState.Unconnected
    }

    /**
     * Maps the SDK's action strings onto state and reports; any other string falls through with no
     * effect.
     */
    override fun onActionChanged(action: String) {
        info("onActionChanged $action")
        when (action) {
            ACTION_FETCH_SERVERS -> {}
            // Clears isReconnect, so a server change's stop event is only ignored if it arrives
            // before this one.
            ACTION_CONNECTING -> {
                if (!state.isConnecting) {
                    _state.value = ConnectState.Connecting
                }
                isReconnect = false
            }

            ACTION_VPN_SUCCESS -> {
                SdkEventLogger.instance.trackSdkEvent("tem_status_connect_suc")
                // Success from the SDK does not set Connected here; that waits for the ad flow
                // started in handleVpnConnected.
                handleVpnConnected()
            }

            // A stop that belongs to a server change from connectInner keeps the current state.
            // Any other stop drops to Unconnected. The flag is cleared either way, so at most one
            // stop is skipped.
            ACTION_VPN_STOP -> {
                if (!isReconnect) {
                    info("reconnect stop")
                    _state.value = ConnectState.Unconnected
                }
                isReconnect = false
            }

            ACTION_VPN_DISCONNECTING -> {

            }

            // Sends the failure report only; the state stays as it is.
            ACTION_VPN_FAIL -> {
                SdkEventLogger.instance.trackSdkEvent("tem_sdk_connect_fail")
                onVpnActionError()
            }

            ACTION_ESTABLISH_SERVICE -> {

            }

            "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS" -> {
                SdkEventLogger.instance.trackSdkEvent("tem_progress_show_ad")
            }
        }
    }

    /**
     * All work runs on viewModelScope. It stores a ConnectResult with nulls turned into 0, empty
     * string or false, and a negative time set to 0. Example: code 3 with time -1 stores duration
     * 0, sets Unconnected and sends connect_error with error_code 3.
     */
    override fun onConnectionClosed(
        first: Long?,
        second: Long?,
        third: Long?,
        fourth: Long?,
        host: String?,
        hostCode: Int?,
        serverName: String?,
        serverNameCode: Int?,
        offer: Boolean?,
        code: Int,
        time: Long
    ) {
        info("onConnectionClosed $code $third $fourth")
        viewModelScope.launch {
            val sorTime = if (time < 0) 0L else time

            _connectResult.value = ConnectResult(
                first ?: 0L, second ?: 0L, third ?: 0L, fourth ?: 0L, host ?: "", hostCode ?: 0,
                serverName ?: "", serverNameCode ?: 0, offer ?: false, code, sorTime
            )

            // A server change keeps the current state, so the UI does not flash to Unconnected in
            // between.
            if (code != STOP_REASON_CHANGE_SERVER) {
                _state.value = ConnectState.Unconnected
            }

            // Handle connect error here
            try {
                onConnectionClosed?.invoke(code)
            } catch (t: Throwable) {
                log("onConnectionClosed $code", t)
            }

            // Only codes other than NORMAL and CHANGE_SERVER are reported, timed from the last
            // connect request.
            if (code.let { it == STOP_REASON_NORMAL || it == STOP_REASON_CHANGE_SERVER }) {
                // Normal -> Not handle
            } else {

                val spendTime = System.currentTimeMillis() - connectTime

                PageEventLogger.instance.trackPageAction(
                    "connect_error", "sdk",
                    "error_code" to code.toString(),
                    "has_connected" to if (hasConnected) "yes" else "no",
                    "result_return_time" to spendTime.toString(),
                    "connect_type" to connectType,
                    "vpn_sdk_version" to VpnManager.apiGetVersionCode().toString(),
                    "server_type" to getServerType()
                )
            }
        }
    }

    override fun onVpnStatusUpdate(
        first: Long?,
        second: Long?,
        host: String?,
        hostCode: Int?,
        serverName: String?,
        serviceNamCode: Int?,
        offer: Boolean?,
        time: Long
    ) {
        // Launched on viewModelScope, so the LiveData is set on the main thread whichever thread
        // the SDK calls from. Nulls become 0, empty string or false, and a negative time becomes
        // 0.
        viewModelScope.launch {
            _connectData.value = ConnectData(
                first ?: 0L, second ?: 0L, host ?: "", hostCode ?: 0, serverName ?: "", serviceNamCode ?: 0,
                offer ?: false,
                if (time < 0) 0 else time
            )
        }
    }

    /**
     * The server chosen by the SDK becomes current at once and is saved in the background for init
     * to restore next time.
     */
    override fun onServerSelected(server: Server) {
        info("onServerSelected ${server.cityName} ${server.serverId}")
        _currentServer.value = server
        viewModelScope.launch {
            AppPref.saveCurrentServer(server)
        }

        // A null abbreviation or city name is sent as an empty string.
        val countryCode = server.abbreviation ?: ""
        val cityName = server.cityName ?: ""
        PageEventLogger.instance.trackPageAction(
            "connect_country", "sdk",
            "connect_loc" to countryCode,
            "connect_city" to cityName,
            "from" to if (isAutoConnect) "auto" else "select"
        )
    }
}
