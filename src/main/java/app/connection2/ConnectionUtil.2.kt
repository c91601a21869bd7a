package app.connection2

import android.content.Context
import app.config.AppEnvironment
import app.connection.AppConfigStore
import app.log2.VpnConnector
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.connection.ConnectionConfig
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import analysis.BuryingPoint
import app.serverlist.DistributionApi
import app.config.ConfigDefaults
import app.net.DeviceInfo
import app.listener.ServerListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean

object ConnectionUtil {
    /**
     * Every pair compares equal, so sortedWith keeps the input order, and firstOrNull after
     * sorting gets the first probed proxy in that order.
     */
    private val proxyComparator = Comparator<Triple<Proxy?, CityWithOneServerVo, ServersList.Server>>{ o1, o2 ->0}

    /**
     * A null rate counts as 1, so a missing figure passes only when the configured limit is above
     * 1. All three rates must be strictly below their limits.
     */
    private fun isWithinFailureRates(config: ConnectionConfig, errorRate: Float?, dropRate: Float?, tcpFailRate: Float?): Boolean {
        return (errorRate ?: 1f) < config.errorRate &&
            (tcpFailRate ?: 1f) < config.tcpFailRate &&
            (dropRate ?: 1f) < config.dropRate
    }
    private fun minFloat(a: Float, b: Float) = if (a > b) b else a
    private fun minInt(a: Int, b: Int) = if (a > b) b else a

    internal suspend fun apiGetAllServers(distributionApi: DistributionApi, repository: VpnRepository): AllServers2? {
        NoLog.e(VpnConnector.tag()) { "apiGetAllServers start" }
        var resp: Response<AllServers2>? = null
        val t2 = System.currentTimeMillis()
        var failException: Exception? = null
        try {
            NoLog.e("apiGetAllServers") { "load servers start" }
            val t1 = System.currentTimeMillis()
            val errMoreThan2Min = AtomicBoolean(false)
            val loading = AtomicBoolean(false)
            failException = null
            var retried = false
            // the first of the three requests to finish supplies the response
            resp = select<Response<AllServers2>?> {
                listOf<Deferred<Response<AllServers2>?>>(
                    GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                        try {
                            // The first two requests are lazy. They are registered with onAwait
                            // inside select, and that registration is what starts them.
                            distributionApi.fetchDistribution("/pa/v3/dist", t1).also { errMoreThan2Min.set(true) }
                        } catch (e: Exception) {
                            failException = e
                            errMoreThan2Min.set(true)
                            null
                        }
                    },
                    GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                        try {
                            distributionApi.fetchDistribution("/pa/v3/dist", t1).also { loading.set(true) }
                        } catch (e: Exception) {
                            failException = e
                            loading.set(true)
                            null
                        }
                    },
                    GlobalScope.async {
                        retried = true
                        try {
                            distributionApi.fetchDistribution("/pa/v3/dist", t1)
                        } catch (e: Exception) {
                            failException = e
                            null
                        }
                    }
                ).forEach { deferred -> deferred.onAwait { it } }
            }
        } catch (e: Exception) {
            failException = e
            NoLog.e("apiGetAllServers") { "load servers failed: $e, cost=${System.currentTimeMillis() - t2}ms" }
        }
        NoLog.e("apiGetAllServers") { "load servers cost=${System.currentTimeMillis() - t2}ms, error=$failException" }
        val isVpnConnected = repository.isConnected()
        // With no response the exception is reported instead. If every request failed, this is the
        // last exception stored, since each catch overwrites failException.
        BuryingPoint.apiCallResult("/pa/v3/dist", isVpnConnected, resp ?: failException, System.currentTimeMillis() - t2)
        if (resp != null) {
            NoLog.e(VpnConnector.tag()) { "servers response: $resp" }
        }
        val resultCode = AllServers2.code(resp?.body())
        NoLog.e(VpnConnector.tag()) { "servers code=$resultCode" }
        // Only a code of 2 or more returns the payload. A lower code, a failed call or a null
        // response gives null.
        return if (resultCode >= 2) resp?.body() else null
    }

    private fun setListener(listener: ServerListener, pair: Triple<Proxy?, CityWithOneServerVo, ServersList.Server>) {
        GlobalScope.launch(Dispatchers.Main) { listener.onServerSelected(pair) }
    }

    internal suspend fun getFreeFastestCityServer2(config: ConnectionConfig, listener: ServerListener, premium: List<CityWithOneServerVo>, targetCityId: Int?, normal: List<CityWithOneServerVo>): Triple<Proxy?, CityWithOneServerVo, ServersList.Server>?{
        val results = ArrayList<Triple<Proxy?, CityWithOneServerVo, ServersList.Server>?>()
        // Each probe is awaited before the next starts, so the probes run one after another rather
        // than in parallel.
        val premiumResults = premium.map { probeServer(AppEnvironment.instance.context, it).await() }
        val normalResults = normal.map { city ->
            probeServer(AppEnvironment.instance.context, city).await()?.also { it.first?.adsOnly = true }
        }
        val t0 = System.currentTimeMillis()
        results.addAll(premiumResults)
        NoLog.e("QosResult") { "results=$results" }
        // Normal results only decide whether any proxy exists at all. The choice below is made
        // only among premium results, so a run with only normal proxies returns null.
        val proxies = (results + normalResults).mapNotNull { it?.first }
        val best = withContext<Triple<Proxy?, CityWithOneServerVo, ServersList.Server>?>(Dispatchers.IO) {
            if (proxies.isEmpty()) return@withContext null
            val sorted = results.filterNotNull().filter { it.first != null }.sortedWith(proxyComparator)
            // The target city wins if any premium proxy has it; otherwise the first sorted result
            // is used. A null targetCityId matches only cities whose cityId is null.
            val chosen = sorted.firstOrNull { it.second.cityId == targetCityId } ?: sorted.firstOrNull()
            // The listener is called on the main thread in its own coroutine, so it may run after
            // this function returns.
            if (chosen != null) setListener(listener, chosen)
            chosen
        }
        if (best?.first != null) {
            BuryingPoint.selectCity(best.second.cityId)
            BuryingPoint.selectServer(best.third.serverId)
        }
        return best
    }
    fun getPremiumOrNormal(allServerX: AllServers2?, isPremium: Boolean): List<CityWithOneServerVo>? {
        return when {
            isPremium -> allServerX?.premiumServers
            else -> allServerX?.normalServers
        }
    }
    fun probeServer(context: Context, city: CityWithOneServerVo): Deferred<Triple<Proxy?, CityWithOneServerVo, ServersList.Server>?> {
        return GlobalScope.async(Dispatchers.IO) {
            // Only the first server of a city is probed. A city with no servers gives null.
            val server = city.serversList?.firstOrNull() ?: return@async null
            val json = AppConfigStore.urlFetcher.fetchUrl(context, server.config?.trim(), null).await()
            // Unparsable JSON leaves the proxy null but still returns the city and server.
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
        for (i in 0 until (delayMS/100)) {
            // True once no flag is unset; an empty list returns at once. With delayMS under 100
            // the loop never runs and there is no wait.
            val b = atomicFlags.none { it.get() == false }
            if (!b) delay(100L) else return
        }
    }
    fun <T> List<T>.orNull(): List<T>? {
        return this.ifEmpty { null }
    }
    internal suspend fun getInterfaceServer(): Proxy? {
        // When no servers are cached, the bundled offline list is read and parsed under
        // NonCancellable, so cancellation cannot interrupt this loading.
        val allServerX = AppConfigStore.servers ?: run {
            val noNetService = AppEnvironment.instance.offlineServerPath
            val serversJson = withContext(NonCancellable) { AppConfigStore.loadOfflineServers(noNetService) }
            withContext(NonCancellable) { AppConfigStore.gson.fromJson(serversJson, AllServers2::class.java) }
        }
        val ms = ConfigDefaults.categoryMap()
        val operatorCitys = ms[DeviceInfo.operatorName]
        val testCitys = if (operatorCitys.isNullOrEmpty()) emptyList() else operatorCitys
        NoLog.e(VpnConnector.tag()) { "interface server: citys=$testCitys, servers=$allServerX" }

        // With no cities configured for the operator, the first normal city whose nation is
        // "United States" is used, if it has a cityId.
        val tmps = testCitys.ifEmpty {
            NoLog.e(VpnConnector.tag()) { "no city configured, use United States" }
            val usCity = allServerX.normalServers?.firstOrNull { it.nation == "United States" }
            testCitys + if (usCity?.cityId == null)emptyList() else listOf(usCity.cityId) }
        // Falls back from the configured cities, to any normal city, and then to any premium city.
        // orNull turns an empty list into null so random() is never called on an empty list.
        val city = allServerX.normalServers?.filter { tmps.contains(it.cityId) }?.orNull()?.random()
            ?: allServerX.normalServers?.orNull()?.random()
            ?: allServerX.premiumServers?.orNull()?.random()
        val detailPath = city?.serversList?.firstOrNull()?.config?.trim().also { NoLog.e(VpnConnector.tag()) { "interface server: city=$city, config=$it" } }
        val s = AppConfigStore.urlFetcher.fetchUrl(AppEnvironment.instance.context, detailPath, null).await()
        // A parse failure is logged and null is returned.
        try {
            val ProxyObject = AppConfigStore.gson.fromJson(s, Proxy::class.java)
            return ProxyObject.apply { NoLog.e(VpnConnector.tag()) { "interface server found: $this" } }
        }catch (e: Exception) {
            NoLog.e(VpnConnector.tag(), { "interface server missing: $s" }, e)
        }
        return null
    }
}
