/*
 * Cancels the guard job reached through the given close coroutine's server and suspends until that
 * job ends, logging before and after.
 */
package com.miderex.core.proxy

import com.miderex.core.util.NoLog
import kotlinx.coroutines.cancelAndJoin

internal class CloseDropRateCoroutine(
    private val closeCoroutine: CloseCoroutine,
) {

    suspend fun run() {
        NoLog.e("TestQos", StartCloseDropRateMessage)
        // Does nothing if guard or its job is null.
        closeCoroutine.server.guard?.job?.cancelAndJoin()
        NoLog.e("TestQos", EndCloseDropRateMessage)
    }

}
