/*
 * Supplies fixed log text for handling a connection.
 */
package com.miderex.core

internal object HandleConnectionMessage : () -> Any {
    override fun invoke(): Any {
        return "handleConnection"
    }
}
