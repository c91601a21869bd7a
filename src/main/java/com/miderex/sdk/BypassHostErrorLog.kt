/*
 * Supplies the fixed bypass-host removal error message as a zero-argument function.
 */
package com.miderex.sdk

object BypassHostErrorLog : () -> String {
    override fun invoke(): String = "remove all bypass host error"
}
