/*
 * Builds a log message naming the proxy list mode, whiteList when the flag is true and blackList
 * otherwise, plus the thread id.
 */
package com.miderex.core

internal class ProxyListModeLog(
        private val whiteList: Boolean
) : () -> Any {
    override fun invoke(): Any = "using proxy list mode is " + (if (whiteList) "whiteList" else "blackList") + " change vpn settings on thread: " + Thread.currentThread().id
}
