package analysis

import com.miderex.core.analyse.Traffic
import com.miderex.core.model.ProxyQos
import app.log2.VpnManager
import app.valrorio.SessionManager
import com.miderex.core.util.NoLog
import java.util.concurrent.ConcurrentHashMap

/**
 * The analysis points of one connect: where it got to and what the server list call gave. The
 * connect-start record, the traffic log and the disconnect record that AnalysisRepository stores
 * are filled from them. The disconnect record's keys: a auto, c city, v server, cc connect count,
 * p proxy all, s stop reason, d connected time, tt/rt sent/received bytes, mt/mr their top rates.
 */
object BuryingPoint {
    private const val TAG = "BuryingPoint"
    /**
     * Shared across threads, hence the concurrent map. Nothing in this object removes an entry; a
     * later put overwrites it.
     */
    val points = ConcurrentHashMap<String, Any>()

    /**
     * Fetched on every use. Each logger below may be null, and the call on it is skipped when it
     * is.
     */
    private val records get() = AnalysisRepository.getInstance()

    /**
     * Every point is both kept in points and logged at error level.
     */
    private fun put(key: String, value: Any) {
        points[key] = value
        NoLog.e(TAG) { "$key=$value" }
    }

    fun step(step: Int) = put("step", step)

    /**
     * The same category goes to both the upload logger and the disconnect logger.
     */
    fun auto(category: Int) {
        put("auto", category)
        records.uploadLogger?.setAutoMode(category)
        records.disconnectLogger?.setAttempt(category)
    }

    fun onConfigTimeStamp(time: Long) {
        put("configTime", time)
        records.connectStartLogger?.setTimestamp(time)
    }

    /**
     * A null city is kept as -1 in points and is not passed to the loggers.
     */
    fun selectCity(cityId: Int?) {
        put("city", cityId ?: -1)
        cityId?.let {
            records.uploadLogger?.setCityId(it)
            records.disconnectLogger?.setChannel(it)
        }
    }

    fun selectServer(serverId: Int) {
        put("server", serverId)
        records.uploadLogger?.setVpsId(serverId)
        records.disconnectLogger?.setVersion(serverId)
    }

    // The result is the list on success, else the exception that ended the call.
    fun apiCallResult(api: String, vpnConnected: Boolean, result: Any?, elapsed: Long) {
        // A null result counts as a failure, as does any Throwable. Example: a failure after 120
        // ms with the VPN up is kept as "list ok=false vpn=true 120ms " followed by the exception.
        val ok = result != null && result !is Throwable
        put("api", "$api ok=$ok vpn=$vpnConnected ${elapsed}ms" + if (ok) "" else " $result")
    }

    fun sdkInitCount() {
        // A missing or non-Int entry counts as 0, so the first call stores 1.
        put("sdkInit", (points["sdkInit"] as? Int ?: 0) + 1)
        records.logSdkInitCount()
    }

    // Each connect starts a new session, which the connection records carry.
    fun start() {
        // The session is refreshed before the three loggers are started or completed.
        SessionManager.INSTANCE.refreshSessionId()
        put("start", System.currentTimeMillis())
        records.connectStartLogger?.start()
        // The upload record of the previous connect is completed here, when the next one starts.
        records.uploadLogger?.complete()
        records.disconnectLogger?.start()
    }

    fun connectApi(api: Int) {
        put("connectApi", api)
        records.connectStartLogger?.setApi(api)
    }

    fun connectStrategy(strategy: Int) {
        put("connectStrategy", strategy)
        records.connectStartLogger?.setStrategy(strategy)
    }

    // The record's "cc" is this count.
    fun connectCount(count: Int) {
        put("connectCount", count)
        records.connectStartLogger?.setCountryCode(count)
        records.uploadLogger?.setConnectCount(count)
        records.disconnectLogger?.setConcurrency(count)
    }

    fun onConnectStartEnd() {
        // Step 100 marks that the connect-start phase is over.
        step(100)
        records.connectStartLogger?.finish()
    }

    fun proxyQosList(list: List<ProxyQos>) = put("qos", list)

    fun singleConnectEnd() = put("singleConnectEnd", System.currentTimeMillis())

    fun fetchServersFail() = put("result", "fetchServersFail")

    fun tries() = put("tries", (points["tries"] as? Int ?: 0) + 1)

    fun success() = put("result", "success")

    fun establishServiceFail() = put("result", "establishServiceFail")

    fun userStop() = put("userStop", System.currentTimeMillis())

    fun disconnectEnd(traffic: Traffic?, reason: Int) {
        put("disconnect", "reason=$reason traffic=$traffic")
        // The safe-call chain stops at the first setter that returns null. A null traffic passes
        // null to the four byte setters.
        records.disconnectLogger?.setStatus(reason)?.setDuration()?.setProxy(VpnManager.hasNoServers())
            ?.setTotalTime(traffic?.txTotal)?.setRoundTrip(traffic?.rxTotal)
            ?.setMaxTime(traffic?.txRateMax)?.setMinTime(traffic?.rxRateMax)?.finish()
    }
}
