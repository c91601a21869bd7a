/*
 * Returns constant text saying toggling returned because a disconnect was underway.
 */
package com.miderex.sdk

internal object TogglingDisconnectingLog {
    fun message(): String = "toggling... disconnecting return"
}
