/*
 * Supplies fixed log text about clearing an old process error.
 */
package com.miderex.core

internal object ClearProcessErrorMessage : () -> Any {
    override fun invoke(): Any {
        return "clear old process error"
    }
}
