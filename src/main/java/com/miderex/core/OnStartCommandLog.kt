/*
 * Builds a start-command log message with the intent's action, which prints as "null" when the
 * intent or its action is absent, plus the thread id.
 */
package com.miderex.core

import android.content.Intent

internal class OnStartCommandLog(
        private val intent: Intent?
) : () -> Any {
    override fun invoke(): Any = "onStartCommand " + intent?.action + " on thread=" + Thread.currentThread().id
}
