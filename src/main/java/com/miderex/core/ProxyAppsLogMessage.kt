/*
 * Builds a log line listing the apps kept off the proxy and those routed through it.
 */
package com.miderex.core

internal class ProxyAppsLogMessage(
    private val notProxyApps: List<String>,
    private val proxyApps: List<String>
) : () -> String {
    override fun invoke(): String {
        return "not using proxy apps is $notProxyApps, using proxy apps is=$proxyApps"
    }
}
