/*
 * Lazily builds a log message naming the thread on which another VPN is replaced.
 */
package com.miderex.core

internal object ReplaceVpnLog : () -> Any {
    override fun invoke(): Any = "replace other vpn on thread: " + Thread.currentThread().id
}
