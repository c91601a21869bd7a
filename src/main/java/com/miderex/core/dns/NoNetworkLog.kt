/*
 * Singleton that returns a fixed log message saying there is no outbound network.
 */
package com.miderex.core.dns

object NoNetworkLog:Function0<String> {
    override fun invoke(): String {
        return "no out bounded network"
    }
}
