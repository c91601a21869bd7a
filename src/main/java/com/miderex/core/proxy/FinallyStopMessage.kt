/*
 * Builds the log text naming a process being stopped in a finally block, with a trailing space.
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool

internal class FinallyStopMessage(
    private val guard: GuardedProcessPool.Guard,
) : () -> String {

    override fun invoke(): String {
        val name = guard.name
        return "start stopping process in finally: $name "
    }

}
