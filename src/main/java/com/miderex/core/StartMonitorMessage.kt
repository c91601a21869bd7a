/*
 * Supplies fixed log text for starting the stop monitor.
 */
package com.miderex.core

internal object StartMonitorMessage : () -> Any {
    override fun invoke(): Any {
        return "start stop monitor"
    }
}
