/*
 * Keeps app settings and counters in the private "vpn_app_preference" SharedPreferences file, each
 * exposed as a property whose reads and writes go through the typed delegates of PreferenceStore.
 * The file is opened on first use, so VpnApplication.getInstance() must already return the app
 * instance by then. The selected server is stored as a Gson JSON string and reached only through
 * the two suspend functions, which do their work on Dispatchers.IO.
 */
package app.log

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.pref.PreferenceStore
import com.free.vpn.norderel.VpnApplication
import com.google.gson.Gson
import com.miderex.sdk.exposed.model.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppPref : PreferenceStore {

    /**
     * The lazy delegate defers the getSharedPreferences call to the first property access and then
     * reuses that same instance for every later read and write.
     */
    override val sharedPreferences: SharedPreferences by lazy {
        VpnApplication.getInstance().getSharedPreferences("vpn_app_preference", Context.MODE_PRIVATE)
    }

    var needShowNewUserGuide by booleanPreference("key_show_new_user_guide", true)

    var developerMode by booleanPreference("key_developer_mode", false)

    var developerBucket by stringPreference("key_developer_bucket", "")

    var developerCountry by stringPreference("key_developer_country", "")

    var notificationSwitch by booleanPreference("key_notification_switch", true)

    var networkAlertSwitch by booleanPreference("key_network_alert_switch", true)

    var networkAlertMaxCount by stringPreference("key_network_alert_max_count", "0#0")

    var autoConnectCount by stringPreference("key_auto_connect_count", "0#0")

    var recentAppList by stringPreference("key_recent_app_list", "[]")

    var noProxyAppSet by stringSetPreference("key_no_proxy_app_set")

    var lastShowRateDialogTime by longPreference("key_show_rate_dialog_time")

    @JvmStatic
    var hasRateDialogStar by booleanPreference("key_has_rate_dialog_star", false)

    var lastLaunchTime by longPreference("key_last_launch_time")

    var premiumUseTime by intPreference("key_premium_use_time", 1)

    var premiumUseLeadShowed by booleanPreference("key_premium_use_lead", false)

    var vpnConnectTimes by intPreference("key_vpn_connect_time", 0)

    var enterAppTimes by intPreference("key_enter_app_times", 0)

    var hasShowTurntableGuide by booleanPreference("key_has_show_turntable_guide", false)

    var canShowSpeedTestRedDot by booleanPreference("key_can_show_st_reddot", true)

    var lastShowUpdateDialogTime by longPreference("key_last_show_update_dialog_time", 0L)

    var foregroundLogTime by longPreference("key_foreground_log_time", 0L)
    var backgroundLogTime by longPreference("key_background_log_time", 0L)

    /**
     * Private, so the serialized server is written only by saveCurrentServer and read only by
     * getCurrentServer.
     */
    private var currentServerJson by stringPreference("key_current_server_json")

    /**
     * Serializes the whole Server with a fresh Gson instance on the IO dispatcher, overwriting any
     * server saved earlier.
     */
    suspend fun saveCurrentServer(server: Server) {
        withContext(Dispatchers.IO) {
            currentServerJson = Gson().toJson(server) ?: ""
        }
    }

    /**
     * Returns null when the stored string is empty or when Gson throws while parsing it; a parse
     * error is logged rather than propagated to the caller.
     */
    suspend fun getCurrentServer(): Server? {
        return withContext(Dispatchers.IO) {
            val json = currentServerJson
            if (json.isNotEmpty()) {
                try {
                    Gson().fromJson(json, Server::class.java)
                } catch (e: Throwable) {
                    Log.e("error", "error", e)
                    null
                }
            } else null
        }
    }
}
