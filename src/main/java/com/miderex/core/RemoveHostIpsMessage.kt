/*
 * Supplies fixed log text for starting removal of added host IPs.
 */
package com.miderex.core

internal object RemoveHostIpsMessage : () -> Any {
    override fun invoke(): Any {
        return "start remove all added host ips"
    }

}
