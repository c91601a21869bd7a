/*
 * Builds the restart log text, showing the command as rendered by Commandline.toString, followed
 * by the previous exit code.
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.util.Commandline

internal class RestartMessage(
    private val guard: GuardedProcessPool.Guard,
    private val exitCode: Int,
) : () -> String {

    override fun invoke(): String {
        val command = Commandline.toString(guard.command)
        return "restart process: $command (last exit code: $exitCode)"
    }

}
