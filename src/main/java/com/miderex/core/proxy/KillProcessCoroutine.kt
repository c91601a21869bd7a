/*
 * Stops a guarded process in escalating steps, then suspends until exitSignal yields a value. On
 * API 21 to 23 it sends SIGTERM and waits up to 500 ms. Next it calls destroy, and on API 26 and
 * up it waits 1 s before destroyForcibly. A value received in either timed wait returns at once.
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.miderex.core.util.NoLog
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

internal class KillProcessCoroutine(
    private val guard: GuardedProcessPool.Guard,
    private val exitSignal: Channel<Int>,
) {

    suspend fun run() {
        NoLog.e("TestQos") { "start stopping process: ${guard.name} " }
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt in 21..23) {
            try {
                val pidInt = GuardedProcessPool.pid.get(guard.process) as Int
                Os.kill(pidInt, OsConstants.SIGTERM)
            } catch (e: ErrnoException) {
                // ESRCH means the process is already gone, so that case counts as no error.
                if (e.errno != OsConstants.ESRCH) throw e
            }
            // Wait 500ms for the SIGTERM
            withTimeoutOrNull(500L) {
                exitSignal.receive()
            }?.let { return }
        }

        guard.process.destroy()
        if (sdkInt >= 26) {
            // Wait 1s for the gracefully destroy
            withTimeoutOrNull(1000L) {
                exitSignal.receive()
            }?.let { return }

            guard.process.destroyForcibly()
        }

        // On API 24 and 25, and after destroyForcibly, this wait has no time limit.
        exitSignal.receive()
        NoLog.e("TestQos") { "stop process: ${guard.name} " }
    }

}
