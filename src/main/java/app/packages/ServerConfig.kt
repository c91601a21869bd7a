/*
 * Supplies per-country server limits and a country level, plus sort and recommendation counts
 * declared through configItem. loadCountryConfig reads a JSON string stored under the country code
 * from configReader on the IO dispatcher and parses it with parseCountryConfigOf. It falls back to
 * the built-in table in countryConfigOf when the string is empty or parsing throws.
 */
package app.packages

import app.base.BaseAdManager
import app.base.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * server config
 */
object ServerConfig : BaseAdManager(spName = "fun_server_list") {

    val serverSort by configItem("server_sort", 0)

    val recommendNormalTotal by configItem("recommend_normal_total", 3)
    val recommendPremiumTotal by configItem("recommend_premium_total", 3)

    /**
     * True only when server_sort holds 0, its default.
     */
    fun isServerSortDefault() = serverSort == 0

    /**
     * Keys are lowercase and looked up exactly, so "US" finds no level.
     */
    val countryLevels = mapOf(
        "us" to 260,
        "de" to 250,
        "gb" to 240,
        "uk" to 240,
        "nl" to 230,
        "sg" to 210,
        "jp" to 200,
        "es" to 190,
        "it" to 180,
        "fr" to 170,
        "ca" to 160,
        "in" to 150,
        "au" to 140,
        "za" to 130,
        "tr" to 120,
        "il" to 110)

    suspend fun loadCountryConfig(countryCode: String): Config {
        return withContext(Dispatchers.IO) {
            // A null from the reader is treated as empty.
            val configValue = configReader.getString(countryCode, "")?:"";
            if (configValue.isEmpty()) {
                countryConfigOf(countryCode)
            } else try {
                parseCountryConfigOf(configValue)
            } catch (th: Throwable) {
                LogUtils.log("server-config", "json error[$countryCode]", th)
                countryConfigOf(countryCode)
            }
        }
    }

    /**
     * A known code gets fixed limits of 4, 3, 1 and 1 with its table level, e.g. "de" gives level
     * 250; an unknown code gets all zeros.
     */
    fun countryConfigOf(countryCode:String) = countryLevels[countryCode]?.let { level ->
        Config(normalMax = 4, premiumMax = 3, recommendNormalMax = 1, recommendPremiumMax = 1, level)
    } ?: Config(0, 0, 0, 0, 0)

    @Throws(JSONException::class)
    fun parseCountryConfigOf(json:String):Config{
        val json = JSONObject(json);
        return Config(
            normalMax = json.optInt("normal_max", 4),
            premiumMax = json.optInt("premium_max", 3),
            recommendNormalMax = json.optInt("recommend_normal_max", 1),
            recommendPremiumMax = json.optInt("recommend_premium_max", 1),
            level = json.optInt("level", 100))
    }

    /**
     * level: country level
     */
    data class Config(
        val normalMax: Int,
        val premiumMax: Int,
        val recommendNormalMax: Int,
        val recommendPremiumMax: Int,
        val level: Int
    )
}
