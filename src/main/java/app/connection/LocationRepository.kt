/*
 * Fetches the full server list and keeps a cached copy in AppConfigStore. getAllServers runs three
 * racing coroutines when the cache has expired: a timeout timer, a direct distribution call, and a
 * fetch from an interface server. It takes whichever finishes first and falls back to the cache
 * when the result is missing or weak. startUpdatingJob repeats the same race in a background loop,
 * with backoff after failures and a 30-minute pause between successful rounds. The two shared
 * AtomicBoolean flags let each fetch branch pass the other's failure into its
 * ConnectionUtil.suspendDelay wait; the timer's wait receives both flags.
 */
package app.connection

import com.miderex.sdk.VpnRepository
import analysis.BuryingPoint
import app.config.AppEnvironment
import app.connection2.ConnectionUtil
import app.serverlist.DistributionRawApi
import com.google.gson.reflect.TypeToken
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils.md5
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.net.NetworkRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Process-wide singleton reached through getInstance; the private constructor blocks direct
 * creation.
 */
class LocationRepository private constructor() {

    companion object {
        private var instance: LocationRepository? = null

        private val TAG: String = LocationRepository::class.java.simpleName

        /**
         * Double-checked creation: the unsynchronized null check skips the lock once the instance
         * exists, and the second check inside the lock stops two threads from both creating one.
         */
        fun getInstance(): LocationRepository {
            if (instance == null) {
                synchronized(LocationRepository::class.java) {
                    if (instance == null) {
                        instance = LocationRepository()
                    }
                }
            }
            return instance!!
        }

        fun getTag() = TAG
    }

    /**
     * Lazy, so the Injection lookup happens on first use rather than when the singleton is built.
     */
    private val service: DistributionRawApi by lazy {
        Injection.get(DistributionRawApi::class.java)
    }

    /**
     * Shared wait budget in milliseconds for the timer branch and the failure waits of both fetch
     * branches; each wait reads the current value when it is computed.
     */
    private var cacheTimeoutMillis = 20000L
    private val updating = AtomicBoolean(false) // 标记是否正在更新
    /**
     * Kept so restartUpdating can cancel the running loop.
     */
    private var updatingJob: Job? = null

    /**
     * Returns the network result when the cache has expired and the race yields a valid list with
     * code 2 or higher, saving it first; otherwise returns whatever AppConfigStore.getServers()
     * holds.
     */
    suspend fun getAllServers(): AllServers2? {
        val startTime = System.currentTimeMillis()
        // Shared by all three branches and reported as the failure reason when no list is
        // obtained.
        var ex: Exception? = null
        var allServers: AllServers2? = null
        // A null from isExpired() fails the == true test, so it is treated like an unexpired
        // cache.
        if (AppConfigStore.isExpired() == true) {
            NoLog.e(TAG) { "start get all servers from net" }
            try {
                val startNetTime = System.currentTimeMillis()
                val interfaceFailed = AtomicBoolean(false)
                val directFailed = AtomicBoolean(false)
                val deferredList: List<Deferred<AllServers2?>> = listOf(
                    GlobalScope.async {
                        // Timer branch: it waits cacheTimeoutMillis via suspendDelay, given both
                        // failure flags, then completes with null, so the select can end with no
                        // list at all.
                        ConnectionUtil.suspendDelay(cacheTimeoutMillis, listOf(interfaceFailed, directFailed))
                        if (ex == null) {
                            // Only set when no branch has recorded an error yet, so an earlier
                            // real failure is kept as the reason.
                            ex = CancellationException("fetch servers exceed 10s")
                        }
                        return@async null
                    },
                    GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) {
                        try {
                            val response =
                                service.fetchDistribution(AppEnvironment.getInstance().context.packageName)
                            // The mcc list is stored before validation, so it is saved even from a
                            // response that is then rejected.
                            response?.mcc?.let {
                                AppPrefs.setLastMccList(it)
                            }
                            NoLog.e(TAG) { "net/dist/v3/getAllservers success get allAservers" }
                            if (AllServers2.isValid(response)) {
                                return@async response
                            } else {
                                // Routed into the catch below so an empty list is handled like a
                                // network error.
                                throw IllegalArgumentException("data list is empty -" + response)
                            }
                        } catch (e: Exception) {
                            if (NetworkRepository.getInstance().isNetworkConnected()) {
                                NoLog.e(
                                    TAG,
                                    { "net/dist/v3/getAllservers error" },
                                    e
                                )
                            }
                            directFailed.set(true)
                            // Waits out the rest of the budget measured from startNetTime, given
                            // interfaceFailed. With the default 20000 ms and 5000 ms already
                            // spent, the requested wait is 15000 ms; past the budget, max clamps
                            // it to 0.
                            ConnectionUtil.suspendDelay(
                                max(
                                    cacheTimeoutMillis - (System.currentTimeMillis() - startNetTime),
                                    0L
                                ),
                                listOf(interfaceFailed)
                            )
                            // Recorded only after the wait, so the exception is set just before
                            // this branch completes with null.
                            ex = e
                            return@async null
                        }
                    },
                    GlobalScope.async {
                        var proxy: Proxy? = null
                        try {
                            proxy = ConnectionUtil.getInterfaceServer()
                                ?: throw IllegalArgumentException("no interface server can be found")
                            // The address is the interface server's host on port 800, with the md5
                            // of the package name as the file name.
                            val url =
                                "http://" + proxy.host + ":800/" + AppEnvironment.getInstance().context.packageName.md5() + ".json"

                            val response = service.fetchUrl(url)
                            response?.mcc?.let {
                                AppPrefs.setLastMccList(it)
                            }
                            NoLog.e(TAG) { "ip/pdn/v3/getallservers success get allAservers" }
                            if (AllServers2.isValid(response)) {
                                val code = AllServers2.code(response)
                                NoLog.e(TAG) {
                                    "" + proxy.host + " proxy server success get allServers code=" + code + " real code=" + response?.time
                                }
                                if (code == 4) {
                                    // 4时直接返回,不用等net返回结果
                                    return@async response
                                }
                                // A valid list with any other code is held up to 10 seconds after
                                // startNetTime, given directFailed. For example, 3000 ms in, the
                                // requested wait is 7000 ms; the list is returned after the wait.
                                ConnectionUtil.suspendDelay(
                                    max(
                                        10000L - (System.currentTimeMillis() - startNetTime),
                                        0L
                                    ),
                                    listOf(directFailed)
                                )
                                NoLog.e(TAG) { "net/dist线程 超过10秒" }
                                return@async response
                            } else {
                                throw IllegalArgumentException("data list is empty")
                            }
                        } catch (e: Exception) {
                            if (NetworkRepository.getInstance().isNetworkConnected()) {
                                NoLog.e(
                                    TAG,
                                    { "http://" + proxy?.host + ":800/" + AppEnvironment.getInstance().context.packageName.md5() + ".json error" },
                                    e
                                )
                            }
                            interfaceFailed.set(true)
                            // Same remaining-budget wait as the direct branch's failure path, but
                            // given directFailed.
                            ConnectionUtil.suspendDelay(
                                max(
                                    cacheTimeoutMillis - (System.currentTimeMillis() - startNetTime),
                                    0L
                                ),
                                listOf(directFailed)
                            )
                            ex = e
                        }
                        return@async null
                    }
                )
                // 取最先返回的结果
                allServers = select {
                    deferredList.forEach { d ->
                        d.onAwait { it }
                    }
                }
            } catch (e: Exception) {
                ex = e
                NoLog.e(TAG) { "AllServers get error again e=" + e.message }
            }

            // Reports the list if one was obtained, otherwise the recorded exception, plus the
            // time since startTime.
            BuryingPoint.apiCallResult(
                "/pa/v3/dist",
                VpnRepository.getInstance().isConnected(),
                allServers ?: ex,
                System.currentTimeMillis() - startTime
            )

            val currCode = AllServers2.code(allServers)
            NoLog.e(TAG) { "get allAservers code=$currCode" }

            // A missing, invalid or low-code result falls back to the cached list, and the cache
            // is only overwritten by a valid result with code 2 or more.
            if (!AllServers2.isValid(allServers) || currCode < 2) {
                allServers = AppConfigStore.getServers()
            } else { // net成功
                AppConfigStore.setServers(allServers)
                NoLog.e(TAG) { "save all servers from net" }
            }
            return allServers
        } else {
            NoLog.e(TAG) { "start get all servers from cache" }

            return AppConfigStore.getServers()
        }
    }

    /**
     * Returns the cached list if it is valid. Otherwise it decodes data with the trimmed device
     * key through AesHelper and parses it as AllServers2. Any exception yields null.
     */
    suspend fun getLocalAllServers(): AllServers2? {
        try {
            var response: AllServers2?
            response = AppConfigStore.getServers()
            if (AllServers2.isValid(response)) {
                return response
            } else {
                val key = AppEnvironment.getInstance().deviceKey
                // NonCancellable lets the decode and the parse finish even if the caller is
                // cancelled meanwhile.
                val decode = withContext(NonCancellable) {
                    AppConfigStore.AesHelper.decodeAsync(
                        AppEnvironment.getInstance().context,
                        key.trim(),
                        null
                    ).await()
                }
                NoLog.e(TAG) { "从firebase上获取所有服务器列表 decode=" + decode }
                withContext(NonCancellable) {
                    response = AppConfigStore.gson.fromJson(
                        decode,
                        object : TypeToken<AllServers2>() {

                        }.type
                    )
                }
            }
            return response
        } catch (e: Exception) {
            NoLog.e(TAG, { "get local all server error" }, e)
            return null
        }
    }

    fun startUpdatingJob() {
        // Runs on IO in GlobalScope. The asyncs inside are children of this job, so cancelling
        // updatingJob reaches them too.
        updatingJob = GlobalScope.launch(Dispatchers.IO) {
            // A second call while the loop runs returns at once and leaves the running loop alone.
            if (updating.get()) return@launch
            updating.compareAndSet(false, true)

            val startTime = System.currentTimeMillis()
            var ex: Exception? = null
            var allServers: AllServers2? = null
            // Counts failed rounds. When it reaches 3, the next round first pauses 30 minutes.
            // Success also sets it to 3, so after three failures or one success the next fetch
            // comes half an hour later.
            var failureCount = 0
            while (updating.get()) {
                if (failureCount >= 3) {
                    delay(30 * 60 * 1000L) // 失败3次或成功后, 等待30分钟再请求
                    failureCount = 0
                }
                // The error from the last round, whether thrown or set at the end of the round,
                // adds a one-second pause before retrying.
                if (ex != null) {
                    delay(1000) // 一次异常后，延长1s再开始下次重新请求
                }
                // Cleared so the branches of this round start with no recorded error, which the
                // timer's null check depends on.
                ex = null
                // Each round's waits count from its own start.
                val startNetTime = System.currentTimeMillis()
                try {
                    val interfaceFailed = AtomicBoolean(false)
                    val directFailed = AtomicBoolean(false)
                    val deferredList: List<Deferred<AllServers2?>> = listOf(
                        async(start = CoroutineStart.LAZY) {
                            ConnectionUtil.suspendDelay(cacheTimeoutMillis, listOf(interfaceFailed, directFailed))
                            if (ex == null) {
                                ex = CancellationException("fetch servers exceed 10s")
                            }
                            return@async null
                        },
                        async(start = CoroutineStart.LAZY) {
                            try {
                                val response =
                                    service.fetchDistribution(AppEnvironment.getInstance().context.packageName)
                                response?.mcc?.let {
                                    AppPrefs.setLastMccList(it)
                                }
                                NoLog.e(TAG) { "net/dist/v3/getAllservers success get allAservers" }
                                if (AllServers2.isValid(response)) {
                                    return@async response
                                } else {
                                    throw IllegalArgumentException("data list is empty -" + response)
                                }
                            } catch (e: Exception) {
                                if (NetworkRepository.getInstance().isNetworkConnected()) {
                                    NoLog.e(
                                        TAG,
                                        { "net/dist/v3/getAllservers error" },
                                        e
                                    )
                                }
                                directFailed.set(true)
                                ConnectionUtil.suspendDelay(
                                    max(
                                        cacheTimeoutMillis - (System.currentTimeMillis() - startNetTime),
                                        0L
                                    ),
                                    listOf(interfaceFailed)
                                )
                                ex = e
                                return@async null
                            }
                        },
                        async(start = CoroutineStart.LAZY) {
                            var proxy: Proxy? = null
                            try {
                                proxy = ConnectionUtil.getInterfaceServer()
                                    ?: throw IllegalArgumentException("no interface server can be found")
                                val url =
                                    "http://" + proxy.host + ":800/" + AppEnvironment.getInstance().context.packageName.md5() + ".json"

                                val response = service.fetchUrl(url)
                                // Unlike getAllServers, this branch logs success before storing
                                // the mcc list; behaviour is otherwise the same.
                                NoLog.e(TAG) { "ip/pdn/v3/getallservers success " }
                                response?.mcc?.let {
                                    AppPrefs.setLastMccList(it)
                                }
                                if (AllServers2.isValid(response)) {
                                    val code = AllServers2.code(response)
                                    NoLog.e(TAG) {
                                        "" + proxy.host + " proxy server success get allServers code=" + code + " real code=" + response?.time
                                    }
                                    if (code == 4) {
                                        // 4时直接返回,不用等net返回结果
                                        return@async response
                                    }
                                    ConnectionUtil.suspendDelay(
                                        max(
                                            10000L - (System.currentTimeMillis() - startNetTime),
                                            0L
                                        ),
                                        listOf(directFailed)
                                    )
                                    NoLog.e(TAG) { "net/dist线程 超过10秒" }
                                    return@async response
                                } else {
                                    throw IllegalArgumentException("data list is empty")
                                }
                            } catch (e: Exception) {
                                if (NetworkRepository.getInstance().isNetworkConnected()) {
                                    NoLog.e(
                                        TAG,
                                        { "http://" + proxy?.host + ":800/" + AppEnvironment.getInstance().context.packageName.md5() + ".json error" },
                                        e
                                    )
                                }
                                interfaceFailed.set(true)
                                ConnectionUtil.suspendDelay(
                                    max(
                                        cacheTimeoutMillis - (System.currentTimeMillis() - startNetTime),
                                        0L
                                    ),
                                    listOf(directFailed)
                                )
                                ex = e
                            }
                            return@async null
                        }
                    )
                    // 取最先返回的结果
                    allServers = select {
                        deferredList.forEach { d ->
                            d.onAwait { it }
                        }
                    }
                    // A null winner with a recorded error, such as the timer's
                    // CancellationException, is rethrown so the catch counts it as a failed round.
                    if (allServers == null && ex != null) {
                        throw ex!!
                    }
                } catch (e: Exception) {
                    ex = e
                    NoLog.e(TAG) { "AllServers get error e=" + e.message }
                    // Only thrown failures increase the count. An invalid or low-code list that
                    // arrives without an exception just sets ex at the end of the round.
                    failureCount++
                }

                val currCode = AllServers2.code(allServers)
                NoLog.e(TAG) { "get allAservers code=$currCode" }

                // Marks a bad round with an error, so the next round waits one second first. A
                // good round is saved and sets failureCount to 3, which triggers the 30-minute
                // pause.
                if (!AllServers2.isValid(allServers) || currCode < 2) {
                    ex = IllegalArgumentException("data list is empty")
                } else { // net成功
                    AppConfigStore.setServers(allServers)
                    failureCount = 3
                    NoLog.e(TAG) { "half day fresh AllServers2 get=" + allServers }
                }
            }

            // Reached only when the loop sees updating false between rounds. Cancellation thrown
            // from the delays at the top of the loop exits before this report.
            BuryingPoint.apiCallResult(
                "/pa/v3/dist",
                VpnRepository.getInstance().isConnected(),
                allServers ?: ex,
                System.currentTimeMillis() - startTime
            )
        }
    }

    /**
     * Cancels the current loop and clears the flag, so the check at the start of the new job
     * passes and a fresh loop begins with no initial wait.
     */
    fun restartUpdating() {
        // A running loop is stopped first, so the new one fetches at once.
        updatingJob?.cancel()
        updating.set(false)
        startUpdatingJob()
    }

    /**
     * No range check. A smaller value shortens the timer and the failure waits from their next
     * calculation on.
     */
    fun setCacheTimeoutMillis(timeoutMillis: Long) {
        this.cacheTimeoutMillis = timeoutMillis
    }
}
