// Stand-in for the maker's remote-config service (ads.remoteconfig): register() fetches the app's remote config
// from baseUrl + path (the stand-in server in runs and tests) in the background and keeps it, also in the app's
// SharedPreferences for the next start (a stored config younger than the builder's timeout, in seconds, is used
// without fetching); refresh() fetches it again; getPreferences(ns, name) reads one section of it.
// Served JSON: {"<ns>": {"<name>": {"<key>": value, ...}, ...}, ...}.
package ads.remoteconfig

import android.content.Context
import ads.remoteconfig.builder.AdConfig
import app.config2.ApiUrls
import app.net.BaseUrlInterceptor
import app.net.ProtectedDns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AdConfigRegistry {
    @Volatile
    private var config = JSONObject()
    private var context: Context? = null
    private var last: AdConfig? = null

    @JvmStatic
    fun register(adConfig: AdConfig) {
        context = adConfig.context.applicationContext
        last = adConfig
        config = prefs()?.getString("config", null)?.let { stored -> runCatching { JSONObject(stored) }.getOrNull() } ?: JSONObject()
        val fetchedAt = prefs()?.getLong("time", 0L) ?: 0L
        if (System.currentTimeMillis() - fetchedAt < adConfig.timeout * 1000) return
        Thread {
            try {
                val client = OkHttpClient.Builder()
                    .dns(ProtectedDns())
                    .addInterceptor(BaseUrlInterceptor(ApiUrls.INSTANCE.baseUrl))
                    .build()
                val request = Request.Builder().url(adConfig.baseUrl + adConfig.path).build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string() ?: return@use
                        config = JSONObject(body)
                        prefs()?.edit()?.putString("config", body)?.putLong("time", System.currentTimeMillis())?.apply()
                    }
                }
            } catch (e: Exception) {
                // kept: the stored or empty config, so every value keeps its default
            }
        }.start()
    }

    /** Fetches the registered config again, whatever the age of the stored one. */
    @JvmStatic
    fun refresh() {
        val adConfig = last ?: return
        prefs()?.edit()?.remove("time")?.commit()
        register(adConfig)
    }

    @JvmStatic
    fun getPreferences(ns: String, name: String): RemoteConfigSection =
        RemoteConfigSection(config.optJSONObject(ns)?.optJSONObject(name) ?: JSONObject())

    private fun prefs() = context?.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
}

/** One section of the remote config; a missing or mistyped key gives the default. */
class RemoteConfigSection(private val values: JSONObject) {
    fun getString(key: String, default: String): String = if (values.has(key)) values.optString(key, default) else default
    fun getBoolean(key: String, default: Boolean): Boolean = if (values.has(key)) values.optBoolean(key, default) else default
    fun getInt(key: String, default: Int): Int = if (values.has(key)) values.optInt(key, default) else default
    fun getLong(key: String, default: Long): Long = if (values.has(key)) values.optLong(key, default) else default
    fun getDouble(key: String, default: Double): Double = if (values.has(key)) values.optDouble(key, default) else default
}
