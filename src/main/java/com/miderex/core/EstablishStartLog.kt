/*
 * Lazily builds a log message with the current thread id when establishing the VPN starts.
 */
package com.miderex.core

internal object EstablishStartLog : () -> Any {
    override fun invoke(): Any = "start establishing the vpn service at thread: " + Thread.currentThread().id
}
