/*
 * Runs one VPN connection attempt for a VpnRepository. It claims the connecting flag, then checks
 * in order the running state, VPN permission, replacement of another VPN and the proxy server
 * fetch. If all pass, it starts the VPN service in the foreground with an Intent carrying the
 * server and app lists. Each failing step ends in stopVpn with its own code (10, 11, 8, 5, 3) and
 * returns. Progress goes out through broadcastListener actions and BuryingPoint calls, and the
 * waits on changingFlow and connectedFlow run under NonCancellable.
 */
package com.miderex.sdk

import android.content.Context
import android.content.Intent
import analysis.AnalysisRepository
import analysis.BuryingPoint
import app.config.AppEnvironment
import app.connection.AppConfigStore
import app.connection.AppPrefs
import app.log2.DebugLogger
import app.log2.VpnManager
import androidx.core.content.ContextCompat
import com.miderex.core.util.NoLog
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun VpnRepository.startVpnCoroutine(
    context: Context
) {
    // compareAndSet lets only one attempt through, so a call made while connecting is already true
    // returns at once without changing state.
    if (!connecting.compareAndSet(false, true)) {
        DebugLogger.INSTANCE.log("vpn connecting, abort connect vpn, wait for reponse")
        return
    }
    BuryingPoint.start()
    BuryingPoint.connectCount(AppConfigStore.cachedVersion)
    BuryingPoint.onConfigTimeStamp(AppConfigStore.servers?.time ?: 0L)
    BuryingPoint.onConnectStartEnd()
    broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_CONNECTING")
    logDebug { "startVpnServiceFromAnyWhere start" }
    // check 1 : running state
    if (!getRunningStateAsync().await()) {
        stopVpn(context, 10)
        return
    }
    logDebug { "startVpnServiceFromAnyWhere vpn status listener registered" }
    // check 2 : vpn permission
    if (isVpnPermissionGranted(context)) {
        logDebug { "VpnService has prepared" }
    } else {
        // The listener is handed permissionResult before the receive below, which suspends until a
        // boolean result arrives on it. False stops with code 11.
        connectionListener?.observeState(permissionResult)
        logDebug { "VpnService.prepare(context) start receiving result" }
        val granted = permissionResult.receive()
        logDebug { "VpnService.prepare(context) result=$granted" }
        if (!granted) {
            stopVpn(context, 11)
            return
        }
    }
    // replace other vpn
    replaceOtherVpn(context)
    // first() takes the next value emitted after replaceOtherVpn. NonCancellable keeps this wait
    // going even if the calling coroutine is cancelled.
    val replaceSuccess = withContext(NonCancellable) { changingFlow.first() }
    if (!replaceSuccess) {
        logDebug { "replace other vpn fail" }
        broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
        stopVpn(context, 8)
        return
    }
    logDebug { "replace other vpn success" }
    // fetch servers
    broadcastListener(context, "com.miderex.vpnsdk.ACTION_FETCH_SERVERS")
    logDebug { "replace other vpn success2" }
    // The result is a pair whose first is the proxy server and whose second is the city data used
    // for listeners below. A null pair or a null first both count as a fetch failure.
    val response = this.connectionRepository.connectAsync(dispatcher).await()
    val vpnProxyServer = response?.first
    // fetch fail
    if (response == null || vpnProxyServer == null) {
        BuryingPoint.fetchServersFail()
        logDebug { "fetch vpn servers fail" }
        broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
        stopVpn(context, 5)
        return
    }
    logDebug(FetchServersSuccessLog)



    broadcastListener(context, "com.miderex.vpnsdk.ACTION_ESTABLISH_SERVICE")
    BuryingPoint.step(500)
    logDebug(CityProxyServerLog(response))
    // Storing the city data is launched on GlobalScope, so it does not delay the service start and
    // outlives the caller's scope.
    GlobalScope.launch {
        ProxyCityStoreHandler(response).store()
    }
    // start service
    val intent = Intent(
        context,
        vpnServiceClazz
    )
    intent.action = "com.miderex.core.VPN_SERVICE_ACTION_CONNECT"
    // logs
    val trafficLog = AnalysisRepository.getInstance().uploadLogger?.build()
    intent.putExtra("com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG", trafficLog)
    // proxy server
    val proxyList = arrayListOf(vpnProxyServer)
    intent.putParcelableArrayListExtra("com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST", proxyList)
    // notification preference
    intent.putExtra("com.miderex.core.KEY_ENABLE_NOTIFICATION", AppPrefs.isNotificationEnabled())
    // proxy app
    if (VpnManager.serverMode == 2) {
        AppEnvironment.getInstance().getAllowedNames()?.let { list ->
            val arrayList = ArrayList<String>()
            arrayList.addAll(list)
            intent.putStringArrayListExtra("com.miderex.core.KEY_NOT_PROXY_APPS", arrayList)
        }
    } else {
        AppEnvironment.getInstance().getBlockedNames()?.let { list ->
            val arrayList = ArrayList<String>()
            arrayList.addAll(list)
            intent.putStringArrayListExtra("com.miderex.core.KEY_PROXY_APPS", arrayList)
        }
    }
    // On Android 8 and later, a service started this way must call startForeground soon after it
    // starts.
    ContextCompat.startForegroundService(context, intent)
    // change vpn state flow
    val started = withContext(NonCancellable) { connectedFlow.first() }
    if (started) {
        logDebug(StartVpnSuccessLog)
        BuryingPoint.tries()
        BuryingPoint.success()
        AppConfigStore.cachedVersion++
        logDebug(StartVpnResultSuccessLog)
        connecting.set(false)
        connected.set(true)
        broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_SUCCESS_SHOW_ADS")
        broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_SUCCESS")
        notifyConnectionListener()
        GlobalScope.launch(Dispatchers.Main) {
            // Listeners are called on the main thread. When serversList is null or empty, serverId
            // falls back to -1 and config and rating to null.
            statusListeners.forEach {
                val vo = response.second
                // build the selected server from the first server of the city, if any
                it.onServerSelected(
                    Server(
                        vo.cityId,
                        vo.cityName,
                        vo.nation,
                        vo.abbreviation,
                        vo.isPremium,
                        vo.serversList?.firstOrNull()?.serverId ?: -1,
                        vo.serversList?.firstOrNull()?.config,
                        vo.serversList?.firstOrNull()?.rating
                    )
                )
            }
        }
        return
    }
    // Reached when connectedFlow emits false. The fail broadcast goes out before stopVpn with code
    // 3.
    BuryingPoint.establishServiceFail()
    logDebug(StartVpnFailLog)
    broadcastListener(context, "com.miderex.vpnsdk.ACTION_VPN_FAIL")
    stopVpn(context, 3)
}

/**
 * The message is handed to NoLog.e as a lambda under VpnRepository.TAG.
 */
private fun logDebug(message: () -> String) = NoLog.e(VpnRepository.TAG, message)

