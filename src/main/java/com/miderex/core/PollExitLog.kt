/*
 * Supplies a constant log message about guarded process polling exiting, built lazily.
 */
package com.miderex.core

internal object PollExitLog : () -> Any {
    override fun invoke(): Any = "guarded process poll exit"
}
