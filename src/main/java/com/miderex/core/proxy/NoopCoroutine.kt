/*
 * Suspending function that does nothing and returns immediately.
 */
package com.miderex.core.proxy

internal object NoopCoroutine {
    suspend fun invoke() = Unit
}
