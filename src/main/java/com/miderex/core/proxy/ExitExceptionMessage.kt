/*
 * Builds a log prefix naming the process; it ends with ": " and holds no exception text itself.
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool

internal class ExitExceptionMessage(
    private val guard: GuardedProcessPool.Guard,
) : () -> String {

    override fun invoke(): String {
        val name = guard.name
        return "process $name exit with exception: "
    }

}
