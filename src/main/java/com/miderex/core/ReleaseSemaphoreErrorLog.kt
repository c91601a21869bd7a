/*
 * Builds a log message from the exception's message, which prints as null if absent.
 */
package com.miderex.core

internal class ReleaseSemaphoreErrorLog(
        private val error: Exception
) : () -> Any {
    override fun invoke(): Any = "release semaphore error=" + error.message
}
