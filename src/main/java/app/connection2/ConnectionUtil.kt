/*
 * Fetches the server distribution, decodes each city's first server config into a Proxy, ranks the
 * decoded candidates and picks one to connect to. It can also pick a single interface server from
 * a stored or bundled list. Decoded candidates travel as a Triple of Proxy, city and server; the
 * comparators, row formatters, notifier and connector helper take that shape. A city only ever
 * contributes the first entry of its serversList. Several steps launch on GlobalScope, so they
 * keep running even if the calling coroutine is cancelled.
 */
package app.connection2

import analysis.BuryingPoint
import android.content.Context
import app.config.AppEnvironment
import app.config.ConfigDefaults
import app.connection.AppConfigStore
import app.connection.ConnectionRepository
import app.listener.ServerListener
import app.log2.VpnConnector
import app.net.DeviceInfo
import app.serverlist.DistributionApi
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import com.miderex.sdk.exposed.model.Server
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import retrofit2.Response

object ConnectionUtil {

    /**
     * Decodes the first server of one city into a Proxy and returns it with the city and that
     * server. It returns null only when the city has no first server.
     */
    @JvmStatic
    suspend fun getSingleAvailableProxy(vo: CityWithOneServerVo, context: Context): Triple<Proxy?, CityWithOneServerVo, ServersList.Server>? {
        // Only the first element is checked: a null list, an empty list and a null first element
        // all take this branch and end in the null return.
        if (vo.serversList?.firstOrNull() == null) {
            NoLog.e(ConnectionRepository.TAG) {
                "服务器不可以用 unavailable=${vo.serversList?.firstOrNull()?.unavailable}"
            }
        } else {
            val server = vo.serversList?.first()!!
            // The config is trimmed before decoding, and the decoded text is awaited before
            // parsing, so parsing always sees a finished result.
            var jsonProxy = AppConfigStore.AesHelper.decodeAsync(context, server.config?.trim(), null).await()
            NoLog.e(ConnectionRepository.TAG) { "$jsonProxy" }
            var proxy: Proxy? = null
            try {
                proxy = AppConfigStore.gson.fromJson(jsonProxy, Proxy::class.java)
            } catch (e: Exception) {
                NoLog.e(ConnectionRepository.TAG, e)
                try {
                    // second attempt: decode the config again and re-parse
                    jsonProxy = AppConfigStore.AesHelper.decodeAsync(context, server.config?.trim(), null).await()
                    proxy = AppConfigStore.gson.fromJson(jsonProxy, Proxy::class.java)
                } catch (e: Exception) {
                    NoLog.e(ConnectionRepository.TAG, e)
                }
            }
            // The city's fields are copied onto the proxy so it can be traced back to its city and
            // server later; cityId becomes -1 when the city has none. If both parse attempts
            // failed, proxy stays null but the Triple is still returned, so callers must check
            // first.
            proxy?.abbreviation = vo.abbreviation
            proxy?.isPremium = vo.isPremium
            proxy?.cityId = vo.cityId ?: -1
            proxy?.vpsId = server.serverId
            return Triple(proxy, vo, server)
        }
        return null
    }

    /**
     * Builds a Server from the city's and server's fields and passes it to connect, together with
     * the city's drop, error and TCP-fail rates. Nothing happens when the receiver is null.
     */
    @JvmStatic
    internal fun VpnConnector?.logServerError(result: Triple<Proxy?, CityWithOneServerVo, ServersList.Server>) {
        this?.connect(Server(result.second.cityId, result.second.cityName, result.second.nation,
            result.second.abbreviation,
            result.second.isPremium,
            result.third.serverId,
            result.third.config,
            result.third.rating,
        ),
            result.second.dropRate,
            result.second.errorRate,
            result.second.tcpFailRate,
        )
    }

    /**
     * The header's column order matches the cells written by ServerRowFormatter, so the two
     * together print one table.
     */
    data object ServerTableHeader : () -> String {
        override fun invoke(): String {
            return "| premium |  地区   | udp丢包率(38个来回)  |  google_204失败率(19个请求) | udp错误率(防火墙) | ping值 | status.json | 评分 |"
        }
    }
    /**
     * Writes one table row. Any null part is appended as the text "null". The second cell combines
     * host:port with (abbreviation:cityId:cityName).
     */
    private data object ServerRowFormatter : (Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?) -> String {
        override fun invoke(row: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?): String {
            return buildString {
                append('|')
                append(row?.second?.isPremium)
                append('|')
                append(row?.first?.host)
                append(':')
                append(row?.first?.port)
                append(" (")
                append(row?.second?.abbreviation)
                append(':')
                append(row?.second?.cityId)
                append(':')
                append(row?.second?.cityName)
                append(")|")
                append(row?.second?.dropRate)
                append('|')
                append(row?.second?.tcpFailRate)
                append('|')
                append(row?.second?.errorRate)
                append('|')
                append(row?.second?.testPing)
                append('|')
                append(row?.second?.status)
                append('|')
                append(row?.second?.tempRating)
                append('|')
            }
        }
    }

    /**
     * Holds a row and formats it only when invoke is called.
     */
    internal class ServerRowSummary(
        private val row: Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?,
    ) : () -> String {
        override fun invoke() = ServerRowFormatter(row).toString()
    }

    private data object ServerLoadStartLog : () -> String {
        override fun invoke() = "start loading servers"
    }

    private data object AllServersStartLog : () -> String {
        override fun invoke(): String = "AllServers get start"
    }

    /**
     * Formats each row, joins them with newlines and appends a trailing space; an empty list gives
     * just " ".
     */
    internal class ServerTableFormatter(

        private val rows: List<Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?>,
    ) : () -> String {
        override fun invoke(): String {
            return rows.joinToString(
                separator = "\n",
                transform = ServerRowFormatter,
            ) + " "
        }
    }

    internal class ConfigLogMessage(
        delayMax: Int,
        dropRateMax: Float,
        tcpFailRateMax: Float,
    ) : () -> String {
        override fun invoke() = buildString {
            append("delayMax: ")
            append(2000)
            append(", dropRateMax: ")
            append(1.0f)
            append(", tcpFailRateMax: ")
            append(1.0f)
        }
    }

    /**
     * Orders candidates best first: higher tempRating first, then lower errorRate, dropRate and
     * tcpFailRate, then status 1 before any other status. A missing rating counts as 0, missing
     * rates as 1f (worst) and a missing status as 2. Example: both ratings are 5, A's errorRate is
     * 0.1 and B's is null (1f), so A sorts first (-1).
     */
    @JvmField
    val ServerRatingComparator =
        Comparator<Triple<Proxy?, CityWithOneServerVo?, ServersList.Server?>?> { o1, o2 ->
            val v1 = o1?.second?.tempRating ?: 0
            val v2 = o2?.second?.tempRating ?: 0
            when {
                v1 > v2 -> {
                    -1
                }

                v1 < v2 -> {
                    1
                }

                else -> {
                    // Rates are compared in reverse of the ratings: a larger value is worse and
                    // sorts later.
                    val error1 = o1?.second?.errorRate ?: 1f
                    val error2 = o2?.second?.errorRate ?: 1f
                    when {
                        error1 > error2 -> {
                            1
                        }

                        error1 < error2 -> {
                            -1
                        }

                        else -> {
                            val drop1 = o1?.second?.dropRate ?: 1f
                            val drop2 = o2?.second?.dropRate ?: 1f
                            when {
                                drop1 > drop2 -> {
                                    1
                                }

                                drop1 < drop2 -> {
                                    -1
                                }

                                else -> {
                                    when {
                                        (o1?.second?.tcpFailRate ?: 1f) > (o2?.second?.tcpFailRate ?: 1f) -> {
                                            1
                                        }

                                        (o1?.second?.tcpFailRate ?: 1f) < (o2?.second?.tcpFailRate ?: 1f) -> {
                                            -1
                                        }

                                        else -> {
                                            // This is the last tie-break; when both or neither
                                            // have status 1, the result is 0 and the pair keeps
                                            // its order.
                                            when {
                                                (o1?.second?.status ?: 2) == 1 && (o2?.second?.status ?: 2) != 1 -> {
                                                    -1
                                                }

                                                (o1?.second?.status ?: 2) != 1 && (o2?.second?.status ?: 2) == 1 -> {
                                                    1
                                                }

                                                else -> 0
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Ranks by the probe results (ServerRatingComparator), then by the rating the server list
     * gives, highest first; firstOrNull after sorting gets the best.
     */
    internal val proxyComparator = ServerRatingComparator.thenByDescending { it?.third?.rating?.toFloatOrNull() }

    /**
     * Passes only when all three rates are strictly below the config limits, and a missing rate
     * counts as 1f. Example: errorRate 0.2 against a limit of 0.3 passes, while 0.3 against 0.3
     * fails.
     */
    internal fun isWithinFailureRates(config: ConnectionConfig, errorRate: Float?, dropRate: Float?, tcpFailRate: Float?): Boolean {
        return (errorRate ?: 1f) < config.errorRate &&
            (tcpFailRate ?: 1f) < config.tcpFailRate &&
            (dropRate ?: 1f) < config.dropRate
    }
    /**
     * On equal values the receiver is returned.
     */
    internal fun Float.minFloat(b: Float) = if (this > b) b else this
    internal fun Int.minInt(b: Int) = if (this > b) b else this

    /**
     * Sends three concurrent requests for the distribution and uses the first to finish. After
     * reporting the call, it returns the body only when its code is at least 2.
     */
    internal suspend fun apiGetAllServers(distributionApi: DistributionApi): AllServers2? {
        NoLog.e(VpnConnector.tag()) { "apiGetAllServers start" }
        var resp: Response<AllServers2>? = null
        val startTime = System.currentTimeMillis()
        var failException: Exception? = null
        try {
            NoLog.e("apiGetAllServers") { "load servers start" }
            val firstFinished = AtomicBoolean(false)
            val secondFinished = AtomicBoolean(false)
            failException = null
            var thirdStarted = false
            val failed = AtomicInteger(0)
            // Each request sends the app's package name.
            val packageName = AppEnvironment.getInstance().context.packageName
            // the first of the three requests to succeed supplies the response; a failed one
            // waits until all three failed, and the rest are cancelled once one wins
            val requests = listOf<Deferred<Response<AllServers2>?>>(
                    GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                        try {
                            distributionApi.fetchDistribution(packageName).also { firstFinished.set(true) }
                        } catch (e: Exception) {
                            failException = e
                            firstFinished.set(true)
                            // The first two failures suspend forever, so select cannot pick their
                            // null. The third failure brings the count to 3, so that request
                            // returns null and completes.
                            if (failed.incrementAndGet() < 3) delay(Long.MAX_VALUE)
                            null
                        }
                    },
                    GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                        try {
                            distributionApi.fetchDistribution(packageName).also { secondFinished.set(true) }
                        } catch (e: Exception) {
                            failException = e
                            secondFinished.set(true)
                            if (failed.incrementAndGet() < 3) delay(Long.MAX_VALUE)
                            null
                        }
                    },
                    GlobalScope.async {
                        thirdStarted = true
                        try {
                            distributionApi.fetchDistribution(packageName)
                        } catch (e: Exception) {
                            failException = e
                            if (failed.incrementAndGet() < 3) delay(Long.MAX_VALUE)
                            null
                        }
                    }
                )
            // Select yields whichever deferred completes first. Example: if requests one and two
            // fail and three succeeds, three's response wins. If all three fail, the third
            // failure's null wins and resp stays null.
            resp = select<Response<AllServers2>?> {
                requests.forEach { deferred -> deferred.onAwait { it } }
            }
            // Cancelling all three also ends the requests still suspended in delay after a
            // failure.
            requests.forEach { it.cancel() }
        } catch (e: Exception) {
            failException = e
            NoLog.e("apiGetAllServers") { "load servers failed: $e, cost=${System.currentTimeMillis() - startTime}ms" }
        }
        NoLog.e("apiGetAllServers") { "load servers cost=${System.currentTimeMillis() - startTime}ms, error=$failException" }
        val isVpnConnected = VpnRepository.getInstance().isConnected()
        // Reports the response if there is one, otherwise the last recorded exception, along with
        // the elapsed time and whether the VPN is connected.
        BuryingPoint.apiCallResult("/pa/v3/dist", isVpnConnected, resp ?: failException, System.currentTimeMillis() - startTime)
        if (resp != null) {
            NoLog.e(VpnConnector.tag()) { "servers response: $resp" }
        }
        val resultCode = AllServers2.code(resp?.body())
        NoLog.e(VpnConnector.tag()) { "servers code=$resultCode" }
        // A null resp or body goes through AllServers2.code like any other value. Null is returned
        // for any code below 2.
        return if (resultCode >= 2) resp?.body() else null
    }

    /**
     * Launches on the main dispatcher and returns without waiting, so the listener may run after
     * the caller has moved on.
     */
    private fun notifySelected(listener: ServerListener?, selected: Triple<Proxy?, CityWithOneServerVo, ServersList.Server>) {
        GlobalScope.launch(Dispatchers.Main) { listener?.onServerSelected(selected) }
    }

    /**
     * Decodes every premium and normal city one after another, then picks the best decoded premium
     * candidate. It prefers targetCityId when that city is among them, notifies the listener and
     * records the chosen city and server.
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun getFreeFastestCityServer(config: ConnectionConfig, listener: ServerListener?, premium: List<CityWithOneServerVo>, targetCityId: Int?, normal: List<CityWithOneServerVo>): Triple<Proxy, CityWithOneServerVo, ServersList.Server>?{
        val results = ArrayList<Triple<Proxy?, CityWithOneServerVo, ServersList.Server>?>()
        val premiumResults = premium.map { getSingleAvailableProxy(it, AppEnvironment.getInstance().context) }
        // Normal candidates have their proxy marked adsOnly.
        val normalResults = normal.map { city ->
            getSingleAvailableProxy(city, AppEnvironment.getInstance().context)?.also { it.first?.adsOnly = true }
        }
        val t0 = System.currentTimeMillis()
        results.addAll(premiumResults)
        NoLog.e("QosResult") { "results=$results" }
        // Normal candidates count here only for the empty check; the sort below ranks only the
        // premium results in results.
        val proxies = (results + normalResults).mapNotNull { it?.first }
        val best = withContext<Triple<Proxy?, CityWithOneServerVo, ServersList.Server>?>(Dispatchers.IO) {
            if (proxies.isEmpty()) return@withContext null
            val sorted = results.filterNotNull().filter { it.first != null }.sortedWith(proxyComparator)
            // A candidate in the target city wins even if it ranks lower. Example: if the sorted
            // cities are 7 and then 3 and targetCityId is 3, city 3 is chosen; if no candidate has
            // city 3, city 7 is chosen.
            val chosen = sorted.firstOrNull { it.second.cityId == targetCityId } ?: sorted.firstOrNull()
            if (chosen != null) notifySelected(listener, chosen)
            chosen
        }
        // Selection analytics are recorded only when a candidate with a proxy was chosen.
        if (best?.first != null) {
            BuryingPoint.selectCity(best.second.cityId)
            BuryingPoint.selectServer(best.third.serverId)
        }
        // Only results with a proxy are sorted, so the chosen one has one.
        return best as Triple<Proxy, CityWithOneServerVo, ServersList.Server>?
    }
    fun getPremiumOrNormal(servers: AllServers2?, isPremium: Boolean): List<CityWithOneServerVo>? {
        return when {
            isPremium -> servers?.premiumServers
            else -> servers?.normalServers
        }
    }
    /**
     * Decodes a city's first server on the IO dispatcher in a GlobalScope job and returns the job.
     * It makes one parse attempt: a parse failure gives a Triple with a null proxy, and a city
     * without servers gives null.
     */
    fun probeServer(context: Context, city: CityWithOneServerVo): Deferred<Triple<Proxy?, CityWithOneServerVo, ServersList.Server>?> {
        return GlobalScope.async(Dispatchers.IO) {
            val server = city.serversList?.firstOrNull() ?: return@async null
            val json = AppConfigStore.AesHelper.decodeAsync(context, server.config?.trim(), null).await()
            val proxy = try {
                AppConfigStore.gson.fromJson(json, Proxy::class.java)
            } catch (e: Exception) {
                null
            }
            Triple(proxy, city, server)
        }
    }
    // waits in 100 ms steps until every flag is set or the time is up
    suspend fun suspendDelay(delayMS: Long, atomicFlags: List<AtomicBoolean>) {
        // The loop runs delayMS/100 times with integer division, so 250 ms allows 2 waits and
        // anything under 100 ms returns at once. The flags are checked before each wait, not after
        // the last one.
        for (i in 0 until (delayMS/100)) {
            // With an empty flag list, none is true, so the method returns immediately.
            val allSet = atomicFlags.none { it.get() == false }
            if (!allSet) delay(100L) else return
        }
    }
    fun <T> nullIfEmpty(list: List<T>): List<T>? {
        return list.ifEmpty { null }
    }
    /**
     * Picks a random city from the cached or bundled server list, decodes its first server's
     * config and parses it into a Proxy, returning null if parsing fails.
     */
    internal suspend fun getInterfaceServer(): Proxy? {
        // When no servers are cached, the bundled list is decoded and parsed under
        // NonCancellable, so cancellation cannot interrupt this loading.
        val servers = AppConfigStore.getServers() ?: run {
            val deviceKey = AppEnvironment.getInstance().deviceKey
            val serversJson = withContext(NonCancellable) { AppConfigStore.AesHelper.decodeAsync(AppEnvironment.getInstance().context, deviceKey.trim(), null).await() }
            withContext(NonCancellable) { AppConfigStore.gson.fromJson(serversJson, AllServers2::class.java) }
        }
        // The city ids come from categoryMap looked up by the device's mobile country code; a
        // missing entry and an empty list are treated the same.
        val operatorCityIds = ConfigDefaults.categoryMap[DeviceInfo.mobileCountryCode]
        val cityIds = if (operatorCityIds.isNullOrEmpty()) emptyList() else operatorCityIds
        NoLog.e(VpnConnector.tag()) { "interface server: citys=$cityIds, servers=$servers" }

        // With no configured cities, the first normal city whose nation is "United States" is
        // used. If there is no such city, the list stays empty, the filter below matches nothing
        // and the fallbacks apply.
        val targetCityIds = cityIds.ifEmpty {
            NoLog.e(VpnConnector.tag()) { "no city configured, use United States" }
            val usCity = servers.normalServers?.firstOrNull { it.nation == "United States" }
            cityIds + if (usCity?.cityId == null)emptyList() else listOf(usCity.cityId) }
        // Falls back from the configured cities, to any normal city, and then to any premium city.
        // nullIfEmpty turns an empty list into null so random() is never called on an empty list.
        val city = servers.normalServers?.filter { targetCityIds.contains(it.cityId) }?.let { nullIfEmpty(it) }?.random()
            ?: servers.normalServers?.let { nullIfEmpty(it) }?.random()
            ?: servers.premiumServers?.let { nullIfEmpty(it) }?.random()
        // The config is null when no city was found or the chosen city has no usable first server,
        // and it is still passed to decodeAsync.
        val config = city?.serversList?.firstOrNull()?.config?.trim().also { NoLog.e(VpnConnector.tag()) { "interface server: city=$city, config=$it" } }
        val json = AppConfigStore.AesHelper.decodeAsync(AppEnvironment.getInstance().context, config, null).await()
        // A parse failure is logged together with the decoded text, and the method falls through
        // to return null.
        try {
            return AppConfigStore.gson.fromJson(json, Proxy::class.java).apply { NoLog.e(VpnConnector.tag()) { "interface server found: $this" } }
        }catch (e: Exception) {
            NoLog.e(VpnConnector.tag(), { "interface server missing: $json" }, e)
        }
        return null
    }
}
