/*
 * Builds a log message carrying the bind action string, formatted only when invoked.
 */
package com.miderex.core

internal class OnBindLog(
        private val action: String
) : () -> Any {
    override fun invoke(): Any = "onBind action=" + action
}
