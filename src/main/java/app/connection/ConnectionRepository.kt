/*
 * Picks a proxy server for a new connection and hands it back as a Deferred result. connectAsync
 * first cancels and awaits any earlier lookup, then takes the server list from AppConfigStore. It
 * fetches the list from the network when the cache is missing or expired, and decodes a local copy
 * when neither source gives a valid list. The list is narrowed by the user's connect strategy into
 * a shuffled candidate list, which ConnectionUtil.getFreeFastestCityServer tests using the
 * registered listener. The singleton keeps the listener, the running job, serverLimit and
 * remainingQuota between calls, and it starts a background refresh of the list when no server is
 * found.
 */
package app.connection

import app.log2.VpnManager
import analysis.BuryingPoint
import app.config.AppEnvironment
import app.config.ConfigDefaults
import app.net.DeviceInfo
import app.connection2.ConnectionUtil
import app.connection2.FlagChecker
import app.serverlist.DistributionApi
import app.log2.VpnConnector
import com.google.gson.reflect.TypeToken
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.connection.model.ServersList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class ConnectionRepository {

    private constructor()
    companion object {
        val TAG: String = ConnectionRepository::class.java.simpleName
        private var cachedInstance: ConnectionRepository? = null
        // Builds the instance lazily under a class lock; the second null check stops two threads
        // that both passed the first check from each creating an instance.
        fun getInstance(): ConnectionRepository {
            if (cachedInstance == null) {
                synchronized(ConnectionRepository::class.java) {
                    if (cachedInstance == null) {
                        cachedInstance = ConnectionRepository()
                    }
                }
            }
            return cachedInstance!!
        }
        // Lower-cased once so the cityName comparison in the auto-select branch ignores case;
        // these cities are used only when no candidate city was matched.
        private val priorityCities: List<String> = arrayListOf("New York","Chicago","Singapore","Montreal","Frankfurt","London","Strasbourg").map { it.toLowerCase(Locale.ENGLISH) }
    }

    private var listener: VpnConnector? = null
    /**
     * The assignment is posted to the main dispatcher, so it happens later; a connect started
     * right after this call may still read the previous listener.
     */
    fun registerConnectionListener(listener: VpnConnector) {
        GlobalScope.launch(Dispatchers.Main) {
            this@ConnectionRepository.listener = listener
        }
    }

    private val proxyService: DistributionApi by lazy { Injection.get(DistributionApi::class.java) }

    /**
     * Kept so the next connectAsync can cancel and wait for this lookup before it starts another
     * one that uses the same quota and store.
     */
    private var connectingJob: Deferred<Triple<Proxy, CityWithOneServerVo, ServersList.Server>?>? = null

    private var serverLimit = 5
    fun setServerLimit(serverLimit: Int) {
        this@ConnectionRepository.serverLimit = serverLimit
    }
    private val initialLimit = 5
    /**
     * With the defaults this starts at 10; it is computed again from the current serverLimit at
     * the start of every lookup.
     */
    private var remainingQuota = serverLimit + initialLimit

    fun recordElapsed(elapsed: Long) {

    }

    /**
     * Runs the lookup on the given dispatcher; the Deferred yields the proxy, city and server, or
     * null when no candidate could be used.
     */
    suspend fun connectAsync(context: CoroutineDispatcher): Deferred<Triple<Proxy, CityWithOneServerVo, ServersList.Server>?> {
        NoLog.e(TAG) { "开始获取代理服务器" }
        connectingJob?.cancelAndJoin()
        connectingJob = GlobalScope.async(context) {
            // A null connectionConfig makes the job fail with a NullPointerException, which is
            // rethrown to whoever awaits it.
            val connectConfig = AppConfigStore.connectionConfig!!
            val connectStrategy = connectConfig.connectStrategy
            // Reset here so a serverLimit changed through setServerLimit applies to this lookup,
            // and so strategy 3 starts from a full quota.
            remainingQuota = serverLimit + initialLimit
            val apiStartTime = System.currentTimeMillis()
            var servers: AllServers2? = AppConfigStore.servers
            // Comparing with true treats a null expiry answer as not expired, so the cached list
            // is kept.
            if (servers == null || AppConfigStore.isExpired() == true) {
                val apiServers = ConnectionUtil.apiGetAllServers(proxyService)
                VpnManager.connectionState?.reportDuration("api get servers", System.currentTimeMillis() - apiStartTime)
                // An invalid network result leaves the cached list in place, even if it is expired
                // or null.
                if (AllServers2.isValid(apiServers)) {
                    servers = apiServers
                } else {
                    //if get the bad servers from net
                    BuryingPoint.step(100)
                }
            }
            if (!AllServers2.isValid(servers)) {
                NoLog.e(TAG) { "从本地上获取所有服务器列表" }
                val deviceKey = AppEnvironment.getInstance().deviceKey
                // NonCancellable lets the decode finish even if a newer connectAsync cancels this
                // job; deviceKey must be non-null here.
                val json: String? = withContext(NonCancellable) {
                    val context = AppEnvironment.getInstance().context
                    AppConfigStore.AesHelper.decodeAsync(context, deviceKey!!.trim(), null).await()
                }
                withContext(NonCancellable) {
                    // A null json makes Gson return null, so servers stays null and the later
                    // steps fall back to empty lists.
                    servers = AppConfigStore.gson.fromJson(json?.trim(), object : TypeToken<AllServers2>() {}.type)
                }

            }
            // The store always receives whatever list was chosen, including a decoded or null one.
            AppConfigStore.servers = servers
            BuryingPoint.onConfigTimeStamp(servers?.time ?:0)
            //filter the servers to be selected as the connection candidate
            NoLog.e(TAG) { "current connect config of user is=${connectConfig}" }
            val categoryMap = ConfigDefaults.categoryMap
            //premium user or the special connect strategy can select premium servers
            val enterprise = connectConfig.isPremium || FlagChecker.isSpecialCode(connectStrategy)
            val selectedServers: List<CityWithOneServerVo>? = ConnectionUtil.getPremiumOrNormal(servers, enterprise)

            // Every normal or premium server that getPremiumOrNormal did not pick; the list is
            // empty when selectedServers is null and null when servers or its normal list is null.
            val unselectedServers: List<CityWithOneServerVo>? = servers?.normalServers?.plus(servers?.premiumServers ?: emptyList())?.filter { selectedServers != null && !selectedServers.contains(it) }
            // The first matching rule wins: strategy 2 means United States cities, then the user's
            // nation code, then the last city, then the cities mapped to the mobile country code.
            val finalSelectCityIds = when {
                connectStrategy == 2 ->
                    //just select in USA servers
                    selectedServers?.filter { it.nation == "United States" }?.map { it.cityId }?.distinct() ?: emptyList()
                connectConfig.nationCode != null ->
                    selectedServers?.filter { it.abbreviation?.toUpperCase(Locale.ENGLISH) == connectConfig.nationCode?.toUpperCase(Locale.ENGLISH) }?.map { it.cityId }?.distinct() ?: emptyList()
                //retry the last selected city first
                connectConfig.cityId != null ->
                    listOf(connectConfig.cityId)
                else ->
                    //otherwise select the cities matched by the mobile country code
                    categoryMap[DeviceInfo.mobileCountryCode] ?: emptyList()
            }

            NoLog.e(TAG) {
                "connect strategy =$connectStrategy \n" +
                        "match list is=$finalSelectCityIds \n" +
                        "last select city=${connectConfig.cityId}-${connectConfig.nationCode}-${connectConfig.isPremium}"
            }
            val finalSelectFastestServers: ArrayList<CityWithOneServerVo> = arrayListOf()
            var connectServer: Triple<Proxy, CityWithOneServerVo, ServersList.Server>? = null
            when (connectStrategy) {
                4, 1, 2, 5, 6, 7, 8 -> {
                    val candidateList = finalSelectCityIds.toMutableList()
                    // With no matched city, every selected server in one of the priority cities
                    // becomes a candidate.
                    if (candidateList.isEmpty()) {
                        NoLog.e(TAG) { "需要测速-自动选择" }
                        BuryingPoint.step(200)
                        val priorityCityIds = selectedServers?.filter { priorityCities.contains(it.cityName?.toLowerCase(Locale.ENGLISH)) }?.map { it.cityId } ?: emptyList()
                        NoLog.e(TAG) { "the test fastest city is=$priorityCities" }
                        candidateList.addAll(priorityCityIds)
                    }

                    val category = when (connectStrategy) {
                        1, 5, 7 -> 1
                        6, 8 -> 5
                        2 -> 6
                        4 -> 4
                        else -> 3
                    }
                    BuryingPoint.auto(category)
                    // Strategies 5 and 7 also add the last city, even when the matched list
                    // already has entries.
                    if (connectStrategy == 5 || connectStrategy == 7) {
                        connectConfig.cityId?.let { candidateList.add(it) }
                    }
                    //take the matched servers from the selected servers first, otherwise from the rest
                    if (selectedServers
                                    ?.filter { candidateList.distinct().contains(it.cityId) }
                                    ?.shuffled()
                                    ?.let { ConnectionUtil.nullIfEmpty(it) }
                                    ?.also { NoLog.e(TAG) { "candidateList- auto select the matched(${candidateList.joinToString(",") { cityId -> "$cityId" }}) server add to the test list" } }
                                    ?.let { finalSelectFastestServers.addAll(it) } == null
                    ) {
                        unselectedServers
                                ?.filter { candidateList.distinct().contains(it.cityId) }
                                ?.shuffled()
                                ?.let { ConnectionUtil.nullIfEmpty(it) }
                                ?.also { NoLog.e(TAG) { "leftCandidateList- auto select the matched(${candidateList.joinToString(",") { cityId -> "$cityId" }}) server add to the test list" } }
                                ?.let { finalSelectFastestServers.addAll(it) }
                    }
                }
                //servers of the last selected city first, then of the mcc cities, then of the United States
                3 -> {
                    // Example with serverLimit 5 and quota 10: 3 servers from the last city leave
                    // 7, the mcc cities take up to 7/2=3 and leave 4, and the United States
                    // servers fill up to those 4.
                    if (selectedServers != null) {
                        // Strategy 3 takes up to initialLimit servers from the last city first; with
                        // no last city or none of its servers, the fallbacks below fill the quota.
                        selectedServers.filter { connectConfig.cityId == it.cityId }.shuffled()
                                .take(initialLimit)
                                .let { lastCityServers ->
                                    remainingQuota -= lastCityServers.size
                                    finalSelectFastestServers.addAll(lastCityServers)
                                    NoLog.e(TAG) { "select ${lastCityServers.size} servers from last selected city=$lastCityServers" }
                                    // When the last city already used up the quota, the mcc and
                                    // United States fallbacks are skipped.
                                    if (remainingQuota > 0) {
                                        ConnectionUtil.nullIfEmpty(selectedServers.filter { finalSelectCityIds.contains(it.cityId) }.shuffled())
                                                ?.take(remainingQuota / 2)
                                                ?.let { mccServers ->
                                                    remainingQuota -= mccServers.size
                                                    NoLog.e(TAG) { "select ${mccServers.size} servers from mcc city=$mccServers" }
                                                    finalSelectFastestServers.addAll(mccServers)
                                                }
                                        ConnectionUtil.nullIfEmpty(selectedServers.filter { it.nation == "United States" })
                                                ?.shuffled()
                                                ?.take(remainingQuota)
                                                ?.let { usaServers ->
                                                    NoLog.e(TAG) { "select ${usaServers.size} servers from United States=$usaServers" }
                                                    finalSelectFastestServers.addAll(usaServers)
                                                }
                                    }
                                }
                    }
                    BuryingPoint.auto(0)
                }
            }

            BuryingPoint.step(600)
            // Strategy 3 keeps serverLimit + initialLimit + 1 entries (11 with the defaults), and
            // every other strategy keeps 12.
            val finalServers = finalSelectFastestServers.take(if (connectStrategy == 3) serverLimit + initialLimit + 1 else 12)
            NoLog.e(TAG) { "final list is=${finalServers.joinToString(" ") { it.displayCityName }}" }

            if (null == connectServer) {
                // Only strategy 3 passes the last city as the target; up to two ad servers are
                // also passed to the tester.
                val targetCityId = if (connectStrategy == 3) connectConfig.cityId else null
                val adsServers = servers?.adsServers?.take(2) ?: listOf()
                connectServer = ConnectionUtil.getFreeFastestCityServer(connectConfig, listener, finalServers, targetCityId, adsServers)
            }
            if (null == connectServer) {
                //服务器列表都无法连接上，需要重新从网络上获取
                GlobalScope.launch(NonCancellable) {
                    val apiServers = ConnectionUtil.apiGetAllServers(proxyService)
                VpnManager.connectionState?.reportDuration("api get servers", System.currentTimeMillis() - apiStartTime)
                    if (apiServers != null && AllServers2.isValid(apiServers)) {
                        AppConfigStore.servers = apiServers
                    }
                }
            }
            NoLog.e(TAG) { "get fastest server is= ${connectServer?.second}" }
            // This is the job's result, null when no candidate could be connected.
            connectServer
        }
        // The job was assigned just above, so the non-null assertion holds unless another call
        // replaces it in between.
        return connectingJob!!
    }


}
