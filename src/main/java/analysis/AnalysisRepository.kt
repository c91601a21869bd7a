/*
 * Stores analytics events as rows in a local log table and uploads them from a background loop.
 * The builders returned by the getters call back into logConnectStart, logDisconnect and
 * logConnectionOverview. Those methods insert rows asynchronously and queue each insert's Deferred
 * in pendingJobs. The loop started in init reads up to 10 recent rows and backs off while there is
 * nothing to send, no network, or a VPN connection in progress. Otherwise it awaits the pending
 * inserts, encrypts each row's block, posts it through ReportApi, and deletes a row only after its
 * upload succeeds.
 */
package analysis

import com.jallero.aesjni.AESEncrypt
import com.google.gson.reflect.TypeToken
import com.miderex.core.util.NoLog
import com.miderex.sdk.VpnRepository
import com.miderex.sdk.db.AppDatabase
import com.miderex.sdk.db.entity.LogEntity
import com.miderex.sdk.net.NetworkRepository
import app.connection.AppConfigStore
import app.connection.Injection
import app.valrorio.ConnectStartBuilder
import app.valrorio.ConnOverviewBuilder
import app.valrorio.DisConnOverviewBuilder
import app.valrorio.TrafficLogBuilder
import app.report.ReportApi
import app.config.AppEnvironment
import app.log2.VpnManager
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AnalysisRepository private constructor(private val networkRepository: NetworkRepository) {
    /**
     * These cached builders live across getter calls. The getters drop one when it reports a
     * finished state, and the insert callbacks clear theirs, so the next getter call builds a
     * fresh one.
     */
    private var _connectStartLogger: ConnectStartBuilder? = null
    private var _disconnectLogger: DisConnOverviewBuilder? = null
    private var _connectOverviewLogger: ConnOverviewBuilder? = null
    private var _uploadLogger: TrafficLogBuilder? = null

    private val database by lazy {
        AppDatabase.getInstance(AppEnvironment.getInstance().context)
    }

    private val analysisApi: ReportApi by lazy {
        Injection.get(ReportApi::class.java)
    }

    private var networkAllowed = true

    /**
     * Index into powerBase. It grows by one on each idle pass up to the last index and resets to 0
     * when there is work, so idle waits run 1, 2, 4 up to 128 seconds.
     */
    private var current = 0

    private val powerBase = arrayListOf(1, 2, 4, 8, 16, 32, 64, 128)

    /**
     * Deferreds of inserts not yet known to be finished. The upload loop awaits up to 10 of them
     * before sending.
     */
    private val pendingJobs = ConcurrentLinkedQueue<Deferred<Unit>>()

    // todo 启动协程，如果网络允许后，循环发送上报内容
    init {
        // GlobalScope with NonCancellable keeps this loop independent of any caller's lifecycle
        // while networkAllowed stays true.
        GlobalScope.launch(Dispatchers.Default + NonCancellable) {
            while (networkAllowed) {
                var time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                // todo 先查询本地是否有数据需要上报
                val data = database.logDao().getRecentLogs(10)
                // Since && binds tighter than ||, this backs off when the query returned an empty
                // list with no pending inserts, when connectivity is false, or when the VPN is
                // connecting. A null result with nothing pending goes past it. Example: after
                // three idle passes current is 3, so the wait is 8 seconds.
                if (data?.isEmpty() == true && pendingJobs.isEmpty() || networkRepository.connectedLiveData.value == false || VpnRepository.getInstance().isConnecting()) {
                    // Caps the index at 7, so once current reaches 7 it stays there and the wait
                    // stays at 128 seconds.
                    current = if (current >= powerBase.size - 1) {
                        powerBase.size - 1
                    } else {
                        current + 1
                    }
                    delay(1000L * powerBase[current])
                    continue
                }
                current = 0

                // 等待最多10个待写入的日志任务完成
                for (i in 0 until 10) {
                    // At most 10 jobs are awaited per pass, and the rest wait for a later pass.
                    // Rows from these inserts were not in data, which was queried earlier, so they
                    // are sent on a following pass.
                    pendingJobs.poll()?.await()
                }
                if (data != null) {
                    data.forEach { log ->
                        val encodedContents = arrayListOf<String>()
                        time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time
                        // Each row yields exactly one encoded entry in the list.
                        encodedContents.add(encodeData(log.block))
                        var success = true
                        encodedContents.forEach { content ->
                            delay(3000)
                            // The time argument is the current UTC time in milliseconds minus
                            // log.time. Any failed upload keeps the row, so it is tried again on a
                            // later pass.
                            if (!apiUploadLog(log.url, time - log.time, content)) {
                                success = false
                            }
                        }
                        if (success) {
                            // todo 考虑需要保证这个内容成功上报完成，否则需要考虑捕获异常来删除
                            database.logDao().deleteSafe(log)
                        }
                    }
                }
            }
        }
    }

    val connectStartLogger: ConnectStartBuilder?
        get() {
            // A builder reporting isEnabled false is replaced by a new one bound to
            // logConnectStart.
            if (_connectStartLogger?.isEnabled == false) {
                _connectStartLogger = null
            }
            if (_connectStartLogger == null) {
                _connectStartLogger = ConnectStartBuilder(::logConnectStart)
            }
            return _connectStartLogger
        }

    val disconnectLogger: DisConnOverviewBuilder?
        get() {
            // This getter checks isSuccessful rather than isEnabled to decide whether to discard
            // the cached builder.
            if (_disconnectLogger?.isSuccessful == false) {
                _disconnectLogger = null
            }
            if (_disconnectLogger == null) {
                _disconnectLogger = DisConnOverviewBuilder(::logDisconnect)
            }
            return _disconnectLogger
        }

    val connectOverviewLogger: ConnOverviewBuilder?
        get() {
            if (_connectOverviewLogger?.isEnabled == false) {
                _connectOverviewLogger = null
            }
            if (_connectOverviewLogger == null) {
                NoLog.e(TAG) { "new logConnOverviewBuilder created" };
                _connectOverviewLogger =
                    ConnOverviewBuilder(::logConnectionOverview)
            }
            return _connectOverviewLogger
        }

    val uploadLogger: TrafficLogBuilder?
        get() {
            if (_uploadLogger == null) {
                // The builder's callback clears the cached field, so the next access creates a new
                // builder. setProxyAll is set once, at creation, from VpnManager.hasNoServers().
                _uploadLogger = TrafficLogBuilder {
                    _uploadLogger = null
                }
                _uploadLogger!!.setProxyAll(VpnManager.hasNoServers())
            }
            return _uploadLogger
        }

    fun logConnectStart(json: String) {
        // Returns before the insert finishes; the loop awaits the insert through pendingJobs.
        val connectStartJob = GlobalScope.async {
            NoLog.e(TAG) { "map connect start is $json" };
            database.logDao().insert(LogEntity("connectStart", json))
        }
        pendingJobs.add(connectStartJob)
    }

    private fun logDisconnect(block: String) {
        val disConnOverviewJob = GlobalScope.async {
            database.logDao().insert(
                LogEntity("disconnect",block)
            )
        }
        pendingJobs.add(disConnOverviewJob)
        // Cleared after the insert is scheduled, so the next disconnectLogger access makes a new
        // builder.
        this._disconnectLogger = null
    }

    private fun logConnectionOverview(block: String) {
        val connOverviewJob = GlobalScope.async {
            database.logDao().insert(
                LogEntity("connOverview",block)
            )
        }
        pendingJobs.add(connOverviewJob)
        _connectOverviewLogger = null
    }


    fun logSdkInitCount() {
        // Stores the SDK version code under key "v" as a JSON row of type sdkInitCount.
        val sdkInitCountJob = GlobalScope.async {
            val map = hashMapOf<String, Any>()
            map["v"] = VpnManager.apiGetVersionCode()
            NoLog.e(TAG) { "map sdkInitCount is $map" };
            val block = serializeMap(map)
            database.logDao().insert(LogEntity("sdkInitCount", block))
        }
        pendingJobs.add(sdkInitCountJob)
    }

    /**
     * Returns true only when the response's isSuccessful is true; a null response counts as failure.
     */
    suspend fun apiUploadLog(url:String,time: Long, dataSet: String): Boolean {
        return try {
            val response = analysisApi.report(url = url,time = time , data = dataSet)
            // The inner return leaves the function directly; a null response or isSuccessful false
            // yields false.
            return response?.isSuccessful == true
        } catch (e: Exception) {
            // 如果是参数错误，则表示没有数据，直接返回上报成功
            if (e is IllegalArgumentException && e.message?.contains("@Url parameter is null") == true) {
                // Counting this as success lets the loop delete the row instead of retrying it on
                // every pass. Any other exception is logged and yields false, so the row is kept.
                true
            } else {
                NoLog.e(TAG, { "uploadLog error" }, e)
                false
            }
        }
    }

    private fun encodeData(data:String):String {
        //Base64 + AES
        val encodeContent = AESEncrypt.encode(
            AppEnvironment.getInstance().context,
            data ,
            "nimeid",
            true
        )
            .replace("+", "-")
            .replace("/", "_")
            .replace("=", "")
        return encodeContent
    }

    private fun serializeMap(map: HashMap<String, Any>) : String{
        // The TypeToken hands Gson the full generic HashMap type for serialization.
        return AppConfigStore.getGson().toJson(map, object : TypeToken<HashMap<String, Any>>() {}.type)
    }

    companion object {
        val TAG = AnalysisRepository::class.java.simpleName
        private var instance: AnalysisRepository? = null

        fun getInstance(): AnalysisRepository {
            // Builds the singleton on first call under a class lock. The inner null check stops a
            // second construction when two threads pass the outer check together, and construction
            // also starts the upload loop.
            if (instance == null) {
                synchronized(AnalysisRepository::class.java) {
                    if (instance == null) {
                        instance = AnalysisRepository(NetworkRepository.getInstance())
                    }
                }
            }
            return instance!!
        }

    }
}
