/*
 * Supplies a constant log message, built lazily like the other message objects here.
 */
package com.miderex.core

internal object ReplaceStartLog : () -> Any {
    override fun invoke(): Any = "replace other start"
}
