/*
 * Shuts the server down in order: it waits for any start job, runs closeBlock on the server
 * dispatcher where cancellation cannot interrupt it, then deletes the protected file.
 */
package com.miderex.core.proxy

import com.miderex.core.util.NoLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class CloseCoroutine(
    val server: LocalProxyQosServer,
) {
    suspend fun invoke(scope: CoroutineScope) {
        NoLog.e("TestQos", CloseStartLog)
        server.startJob?.join()
        NoLog.e("TestQos", CloseJoinedLog)
        withContext(server.dispatcher + NonCancellable) {
            with(server) { scope.closeBlock() }
        }
        server.protectedFile.delete()
        NoLog.e("TestQos", CloseDoneLog)
    }
}
