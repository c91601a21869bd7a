/*
 * Builds a log line with the intent's string form, or "intent: null" when absent.
 */
package com.miderex.core

import android.content.Intent

internal class IntentLogMessage(private val intent: Intent?) : () -> Any {
    override fun invoke(): Any {
        return "intent: $intent"
    }
}
