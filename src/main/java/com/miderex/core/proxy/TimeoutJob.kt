/*
 * Waits up to timeoutMs in 100 ms steps, stopping early once counter reaches target.
 */
package com.miderex.core.proxy

import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil

private class TimeoutJob(
    private val timeoutMs: Int,
    private val target: Int,
    private val counter: AtomicInteger,
) {
    suspend fun invoke() {
        val stepMs = 100
        // Rounded up, so 250 ms gives 3 steps.
        val total = ceil(timeoutMs / 100f).toInt()

        for (i in 0 until total) {
            if (counter.get() >= target) break
            delay(stepMs.toLong())
        }
    }
}
