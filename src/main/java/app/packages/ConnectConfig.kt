/*
 * Holds connection tuning values, each declared through configItem with a key and a default, and
 * turns two JSON string values into typed objects. parseCountryConfig reads the country list, and
 * pickRandomCountry draws a number from 1 to 100 to pick one weighted entry from it. Both parsers
 * fall back to an empty JSONObject, so bad or null input yields the opt defaults.
 */
package app.packages

import app.base.BaseAdManager
import java.util.Locale
import org.json.JSONObject

/**
 * connection config
 */
object ConnectConfig : BaseAdManager(spName = "fun_connection") {

    val connectTimeout by configItem("connect_server_timeout", 20)

    val connectedDelayTime by configItem("connected_delay_time", 0)

    private val connectTotalTimeout by configItem("connect_server_total_timeout", 40)

    val loadConnectAdTimeout by configItem("load_after_ad_timeout", 5)
    val firstLoadConnectAdTimeout by configItem("first_load_after_ad_timeout", 8)

    // {"frequency":0,"serverType":"premium","switch":1}
    val speedUpOffer by configItem("speedup_offer_config", """{
                    "switch":"1",
                    "serverType":"normal",
                    "frequency":"0"
                }""")

    // countryList: ["us:90", "de:10"]
    val connectCountryList by configItem("connect_country_list", """{
                    "switch":"1",
                    "countryList":[
                    "us:100",
                    "sg:0"
                    ]
                }""")
    /**
     * Returns the parsed config with its list cut to the one chosen code, uppercased. Each
     * "code:percent" entry covers the range from the running total to that total plus its percent.
     * With ["us:90","de:10"], a draw of 1..90 picks US and 91..100 picks DE.
     */
    fun pickRandomCountry(): ConnectCountry {
        var random = (1..100).random()
        val config = parseCountryConfig()
        var current = 0
        // Entries without a colon are dropped before weighting, so they never count as the last
        // entry.
        config.countryList = config.countryList.filter { it.indexOf(":") != -1 }
        for (i in config.countryList.indices) {
            val vs = config.countryList[i].split(":")
            var percent = 0
            try {
                percent = vs[1].toInt()
            } catch (e: Exception) {
                // an unparsable percent counts as 0
            }
            // The last entry takes the remainder up to 100; if earlier entries already reach 100
            // this is zero or less and the entry is skipped, as "sg:0" is in the default list.
            if (i == config.countryList.size - 1) {
                percent = 100 - current
            }
            if (percent > 100) {
                percent = 100
            }
            if (percent <= 0) continue
            val next = current + percent
            if (current <= random && next >= random) {
                config.countryList = mutableListOf(vs[0].uppercase(Locale.getDefault()))
                return config
            }
            current = next
        }
        // Reached when the list is empty or no range covers the draw.
        config.countryList = mutableListOf("US")
        return config
    }

    fun parseSpeedUpOffer(): SpeedUpOffer {
        val obj = try {
            JSONObject(speedUpOffer!!)
        } catch (e: Exception) {
            JSONObject()
        }
        // optInt accepts numeric strings, so the quoted "1" and "0" in the default JSON read as
        // ints.
        return SpeedUpOffer(obj.optInt("switch", 1),
            obj.optString("serverType", "normal"),
            obj.optInt("frequency", 0))
    }

    fun parseCountryConfig(): ConnectCountry {
        val obj = try {
            JSONObject(connectCountryList!!)
        } catch (e: Exception) {
            JSONObject()
        }
        val countryList = mutableListOf<String>()
        obj.optJSONArray("countryList")?.let { array ->
            for (i in 0 until array.length()) {
                countryList.add(array.optString(i))
            }
        }
        // A missing switch reads as 0 here, while the speed-up switch defaults to 1.
        return ConnectCountry(obj.optInt("switch", 0),
            countryList)
    }

    data class SpeedUpOffer(
        val switch: Int,
        val serverType: String,
        var frequency: Int
    )

    data class ConnectCountry(
        val switch: Int,
        var countryList: List<String>
    )

}
