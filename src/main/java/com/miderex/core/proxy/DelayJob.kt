/*
 * Suspends for delayMillis, then always reports false.
 */
package com.miderex.core.proxy

import kotlinx.coroutines.delay

private class DelayJob(private val delayMillis: Int) {
    suspend operator fun invoke(): Boolean {
        delay(delayMillis.toLong())
        return false
    }
}
