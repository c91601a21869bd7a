/*
 * Fetches the server list from an interface server found by ConnectionUtil, requesting a JSON file
 * named by the MD5 of the package name on port 800. A valid result with status code 4 is returned
 * at once; any other valid code is returned only after waiting out the rest of the 10 s window
 * from startTime, with directFailed passed to the wait. On failure it sets interfaceFailed, waits
 * the same way, stores the exception in lastError and returns null.
 */
package app.connection2

import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils.md5
import com.miderex.sdk.connection.model.AllServers2
import app.config.AppEnvironment
import app.connection.AppPrefs
import app.connection.common.TAG
import app.connection.fetch.messages.InterfaceFetchWaitLog
import app.serverlist.DistributionApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.max
import retrofit2.Response

internal suspend fun fetchFromInterfaceServer(
    interfaceFailed: AtomicBoolean,
    directFailed: AtomicBoolean,
    lastError: Ref.ObjectRef<Exception?>,
    api: DistributionApi,
    startTime: Long,
    statusCode: Ref.IntRef
): Response<AllServers2>? {
    // Held outside the try so the catch can log the host; it stays null when no proxy was found.
    val serverRef = Ref.ObjectRef<Proxy?>()
    try {
        val proxy = ConnectionUtil.getInterfaceServer()
            ?: throw IllegalArgumentException("no interface server can be found")
        serverRef.element = proxy
        val host = proxy.host
        val packageName = AppEnvironment.holder.getInstance().context().packageName
        val url = "http://$host:800/${packageName.md5()}.json"

        val result = api.fetchUrl(url)
        val servers = result?.body()
        servers?.mcc?.let { AppPrefs.setLastMccList(it) }
        if (!AllServers2.isValid(servers)) throw IllegalArgumentException("data list is empty -$servers")


        // Written to the shared ref before the status check, so the caller sees the code on both
        // return paths.
        statusCode.element = AllServers2.code(servers)
        NoLog.e(TAG) {
            "${proxy.host} proxy server success get allServers code=${statusCode.element} real code=${servers?.time}"
        }
        if (statusCode.element == 4) {
            return result
        }
        // Not status 4: give the direct fetch the rest of the 10s budget before using this result.
        ConnectionUtil.suspendDelay(max(10000 - (System.currentTimeMillis() - startTime), 0L), listOf(directFailed))
        NoLog.e(TAG, InterfaceFetchWaitLog)
        return result
    } catch (e: Exception) {
        if (NoLog.isDebugging) {
            NoLog.e(
                TAG, {
                    "http://${serverRef.element?.host}/${AppEnvironment.holder.getInstance().context().packageName.md5()}.json error"
                }, e
            )
        }
        interfaceFailed.set(true)
        ConnectionUtil.suspendDelay(max(10000 - (System.currentTimeMillis() - startTime), 0L), listOf(directFailed))
        lastError.element = e
        return null
    }
}
