/*
 * Builds the log text for a new process with its name and absolute working directory; a null
 * directory prints as "null".
 */
package com.miderex.core.proxy

import com.miderex.core.guard.GuardedProcessPool

internal class StartProcessMessage(
    private val guard: GuardedProcessPool.Guard,
) : () -> String {

    override fun invoke(): String {
        val name = guard.name
        val directory = guard.directory?.absoluteFile
        return "start a new process $name at $directory"
    }

}
