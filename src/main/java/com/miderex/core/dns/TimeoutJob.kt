package com.miderex.core.dns

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlinx.coroutines.delay

class TimeoutJob(
        private val overUdp: AtomicBoolean,
        private val overTcp: AtomicBoolean
) {

    // polls every 100 ms until both flags are set or the loop count runs out
    suspend fun run() {
        // 100 loops of 100 ms cap the wait at about 10 seconds.
        val maxLoop = ceil(100f).toInt()
        for (i in 0 until maxLoop) {
            if (overUdp.get() && overTcp.get()) {
                break
            } else {
                delay(100)
            }
        }
    }
}
