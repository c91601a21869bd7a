package analysis

import com.miderex.core.util.NoLog
import java.util.concurrent.ConcurrentHashMap

/**
 * The analysis points of one connect: where it got to and what the server list call gave.
 */
object BuryingPoint {
    private const val TAG = "BuryingPoint"
    val points = ConcurrentHashMap<String, Any>()

    private fun put(key: String, value: Any) {
        points[key] = value
        NoLog.e(TAG) { "$key=$value" }
    }

    fun step(step: Int) = put("step", step)

    fun auto(category: Int) = put("auto", category)

    fun onConfigTimeStamp(time: Long) = put("configTime", time)

    fun selectCity(cityId: Int?) = put("city", cityId ?: -1)

    fun selectServer(serverId: Int) = put("server", serverId)

    // The result is the list on success, else the exception that ended the call.
    fun apiCallResult(api: String, vpnConnected: Boolean, result: Any?, elapsed: Long) {
        val ok = result != null && result !is Throwable
        put("api", "$api ok=$ok vpn=$vpnConnected ${elapsed}ms" + if (ok) "" else " $result")
    }
}
