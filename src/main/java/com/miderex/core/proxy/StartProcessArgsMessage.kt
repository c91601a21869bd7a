/*
 * Builds the process start log text by joining the guard's command with single spaces, leaving
 * each argument unchanged.
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool

internal class StartProcessArgsMessage(
    private val guard: GuardedProcessPool.Guard,
) : () -> String {

    override fun invoke(): String {
        return "start process: " + guard.command.joinToString(" ", transform = IdentityStringMapper)
    }

}
