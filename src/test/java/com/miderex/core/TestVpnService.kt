package com.miderex.core

import android.app.PendingIntent
import android.content.Intent

/** The core service with the app's hooks left empty, as a device runs it without notifications. */
class TestVpnService : BaseVpnService() {
    override fun showNotification(intent: PendingIntent?) {}
    override fun showConnectingNotification(intent: PendingIntent?) {}
    override fun showStoppingNotification(intent: PendingIntent?) {}
    override fun showAllTimeNotification(intent: PendingIntent?) {}
    override fun showKeepAliveNotification(intent: PendingIntent?, title: String, showAsDefault: Boolean) {}
    override suspend fun closeResource() {}
    /**
     * null: there are no stored addresses for any host.
     */
    override fun getHost(host: String, ip: String): List<String>? = null
    override fun getPreloadAdsDomain(): List<String> = emptyList()
    /**
     * null and empty lists give the service no app rules of its own.
     */
    override fun getNotUsingProxyApps(): List<String>? = null
    override fun insertHost(host: String, ip: String, hosts: List<String>) {}
    override fun getWhiteListApps(): List<String>? = emptyList()
    override fun getBlackListApps(): List<String>? = emptyList()
    override fun getSECSSION() = "VPN"
    override fun getConfigureIntent(): PendingIntent? =
        PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
}
