/*
 * Builds the exit log text: for example, name x and code 1 give "x unexpectedly exits with code
 * 1".
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool

internal class ExitCodeMessage(
    private val guard: GuardedProcessPool.Guard,
    private val exitCode: Int,
) : () -> String {
    override fun invoke(): String {
        val name = guard.name
        return "$name unexpectedly exits with code $exitCode"
    }
}
