/*
 * Supplies fixed log text saying the app may have been removed.
 */
package com.miderex.core

internal object AppRemovedMessage : () -> Any {
    override fun invoke(): Any {
        return "this app may has been removed on you phone"
    }
}
