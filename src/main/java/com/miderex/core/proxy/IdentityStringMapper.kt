/*
 * Returns each token unchanged and serves as the joinToString transform for command arguments.
 */
package com.miderex.core.proxy

internal object IdentityStringMapper : (String) -> String {
    override fun invoke(token: String): String = token
}
