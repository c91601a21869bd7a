/*
 * Reads the guarded process's standard error through the guard, passing ERROR as the log level for
 * what is read.
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool
import process.stream.log.level.StreamLogLevel

internal class ErrorStreamReader(
    private val guard: GuardedProcessPool.Guard,
) : () -> Unit {

    override fun invoke() {
        val origin = guard.process.errorStream
        guard.readStream(origin, StreamLogLevel.ERROR)
    }

}
