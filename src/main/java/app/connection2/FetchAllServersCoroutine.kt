/*
 * Fetches the server list straight from the distribution API for this package and returns the
 * response only when it passes the validity check. On any failure it marks the direct path as
 * failed, waits out the rest of a 10 s window measured from startTime, then stores the exception
 * and returns null.
 */
package app.connection2

import com.miderex.core.util.NoLog
import com.miderex.sdk.connection.model.AllServers2
import app.config.AppEnvironment
import app.connection.AppPrefs
import app.connection.common.TAG
import app.connection.fetch.messages.DirectFetchErrorLog
import app.connection.fetch.messages.DirectFetchLog
import app.serverlist.DistributionApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.max
import retrofit2.Response

internal suspend fun fetchDirect(
    interfaceFailed: AtomicBoolean,
    directFailed: AtomicBoolean,
    lastError: Ref.ObjectRef<Exception?>,
    api: DistributionApi,
    startTime: Long
): Response<AllServers2>? {

    try {
        val packageName = AppEnvironment.holder.getInstance().context().packageName
        val result = api.fetchDistribution(packageName)
        val servers = result?.body()
        // The mcc list is saved before validation, so it is stored even when the response is then
        // rejected.
        servers?.mcc?.let { AppPrefs.setLastMccList(it) }

        NoLog.e(TAG, DirectFetchLog)
        // A null body or one failing isValid becomes an exception handled by the catch below.
        if (!AllServers2.isValid(servers)) throw IllegalArgumentException("data list is empty -$servers")
        return result
    } catch (e: Exception) {
        if (NoLog.isDebugging) {
            NoLog.e(TAG, DirectFetchErrorLog, e)
        }
        // The flag is set before the wait; e.g. 4 s elapsed since startTime gives a 6000 ms wait,
        // and past 10 s max clamps it to 0.
        directFailed.set(true)
        // Wait for the interface server fetch for what is left of the 10s budget.
        ConnectionUtil.suspendDelay(max(10000 - (System.currentTimeMillis() - startTime), 0L), listOf(interfaceFailed))
        lastError.element = e
        return null
    }
}
