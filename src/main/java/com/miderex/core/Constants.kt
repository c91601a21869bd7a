/*
 * Holds the intent action names, preference and bundle keys, network settings, native library file
 * names and notification channel ids that the rest of the package shares, all on one singleton
 * object, plus a helper that builds random host names. Most members are compile-time constants.
 * CONFIG_LOCAL_DNS_PORT, CONFIG_LISTEN_PORT, CONFIG_TUN_DEVICE and CONFIG_TUN_ROUTER are vars
 * instead, so any code can change them at runtime and every later reader sees the new value.
 * getNoiseHost draws fresh characters from kotlin.random.Random on each call, so repeated calls
 * give different hosts.
 */
package com.miderex.core

import kotlin.random.Random

object Constants {

    // actions
    const val VPN_SERVICE_ACTION_CONNECT = "com.miderex.core.VPN_SERVICE_ACTION_CONNECT"
    const val VPN_SERVICE_ACTION_DISCONNECT = "com.miderex.core.VPN_SERVICE_ACTION_DISCONNECT"
    const val VPN_SERVICE_ACTION_BIND = "com.miderex.core.VPN_SERVICE_ACTION_BIND"
    const val VPN_SERVICE_ACTION_CHANGE_SERVER = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_SERVER"
    const val VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS = "com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_SETTINGS"
    const val VPN_SERVICE_ACTION_REPLACE_OTHER_VPN = "com.miderex.core.VPN_SERVICE_ACTION_REPLACE_OTHER_VPN"
    const val VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS="com.miderex.core.VPN_SERVICE_ACTION_CHANGE_VPN_NOTIFICATION_SETTINGS"

    // keys and values
    const val CONFIG_DNS_SERVER = "8.8.4.4"
    const val CONFIG_VPN_MTU = 1500
    const val REQUEST_CONNECT_VPN = 1
    const val REQUEST_CHANGE_VPN = 2
    const val REQUEST_REPLACE_VPN = 3
    /**
     * A Set cannot be a compile-time constant, so this is a plain val. It repeats the four file
     * names of the CONFIG_LIB_* constants below, so renaming a library means changing both places.
     */
    val LIBS = setOf("libabcd.so", "libbcde.so", "libff.so", "libvv.so")
    const val KEY_PROXY_APPS = "com.miderex.core.KEY_PROXY_APPS"
    const val KEY_USING_NEW_ADS_SERVER = "com.miderex.core.KEY_USING_NEW_ADS_SERVER"
    const val KEY_ENABLE_NOTIFICATION = "com.miderex.core.KEY_ENABLE_NOTIFICATION"
    const val KEY_DAEMON_NOTIFICATION = "com.miderex.core.KEY_DAEMON_NOTIFICATION"
    const val KEY_NOT_PROXY_APPS = "com.miderex.core.KEY_NOT_PROXY_APPS"
    const val KEY_SHARED_PREF_LOCAL_HOSTS_CACHED = "com.miderex.core.KEY_SHARED_PREF_LOCAL_HOSTS_CACHED"
    const val KEY_UPGRADE_INFO = "com.miderex.core.KEY_UPGRADE_INFO"
    const val KEY_BUNDLE_VPN_PROXY_LIST = "com.miderex.core.KEY_BUNDLE_VPN_PROXY_LIST"
    const val KEY_BUNDLE_VPN_USING_PROXY_APPS = "com.miderex.core.KEY_BUNDLE_VPN_USING_PROXY_APPS"
    const val KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS = "com.miderex.core.KEY_BUNDLE_VPN_NOT_USING_PROXY_APPS"
    const val KEY_BUNDLE_VPN_DISCONNECT_TYPE = "com.miderex.core.KEY_BUNDLE_VPN_DISCONNECT_TYPE"
    const val KEY_DISCONNECT_USAGE_REPORT = "com.miderex.core.KEY_DISCONNECT_USAGE_REPORT"
    const val KEY_USING_BYPASS = "com.miderex.core.KEY_USING_BYPASS"
    const val KEY_HTML_URL = "com.miderex.core.KEY_HTML_URL"
    const val KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG = "com.miderex.core.KEY_BUNDLE_VPN_REALTIME_TRAFFIC_LOG"

    // main config
    var CONFIG_LOCAL_DNS_PORT = 5569
    var CONFIG_LISTEN_PORT = 1997
    const val CONFIG_LISTEN_ADDRESS = "127.0.0.1"
    const val CONFIG_LIB_SS_LOCAL = "libabcd.so"
    const val CONFIG_LIB_TUN2SOCKS = "libbcde.so"
    const val CONFIG_LIB_SIMPLE_OBFS = "libff.so"
    const val CONFIG_LIB_V2RAY = "libvv.so"
    const val LOCAL_TEST_DNS_HOST_PREFIX = "VB2LIGHT"
    const val LOCAL_TEST_DNS_IP_ADDRESS = "172.19.0.3"
    var CONFIG_TUN_DEVICE = "182.120.2.14"
    var CONFIG_TUN_ROUTER = "10.20.2.2"
    const val LOCAL_PROTECT_DNS_HOST_PREFIX = "LIGHTVB2"

    const val NOTIFICATION_CHANNEL_NAME = "VPN connection status"
    const val NOTIFICATION_CHANNEL_ID = "sailing service"

    // notify new invitees
    const val NEW_INVITEES_NOTIFICATION_CHANNEL_ID = "sailing service new invitees"
    const val NEW_INVITEES_NOTIFICATION_CHANNEL_NAME = "VPN new invitees"

    // used with notification
    const val CONNECTION_FAIL_NOTIFICATION_CHANNEL_NAME = "VPN connection fail"
    const val CONNECTION_FAIL_NOTIFICATION_CHANNEL_ID = "sailing service connection fail"

    // get noise host
    fun getNoiseHost(middle: String = LOCAL_TEST_DNS_HOST_PREFIX): String {
        var temp = getRandomString(3)
        temp = "$temp.${middle}"
        temp = "$temp${getRandomString(4)}.com"
        return temp
    }

    /**
     * Picks each of the length characters on its own, uniformly from the 62-character alphabet.
     * Random.nextInt(62) returns 0 to 61, exactly the alphabet's index range, so the lookup cannot
     * go out of bounds. A length of zero or less adds no characters.
     */
    private fun getRandomString(length: Int): String {
        val str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val sb = StringBuffer()
        for (i in 0 until length) {
            val number = Random.nextInt(62)
            sb.append(str[number])
        }
        return sb.toString()
    }

    /**
     * The id and the display name of this channel are the same text.
     */
    const val NOTIFICATION_FIX_VPN_CHANNEL_ID="FIX VPN"
    const val NOTIFICATION_FIX_VPN_CHANNEL_NAME="FIX VPN"
}
