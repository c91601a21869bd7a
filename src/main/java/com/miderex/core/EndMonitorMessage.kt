/*
 * Supplies fixed log text marking the end of the stop monitor.
 */
package com.miderex.core

internal object EndMonitorMessage : () -> Any {
    override fun invoke(): Any {
        return "end stop monitor"
    }
}
