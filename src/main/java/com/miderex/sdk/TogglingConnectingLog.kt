/*
 * Returns constant text saying toggling returned because a connect was underway.
 */
package com.miderex.sdk

internal object TogglingConnectingLog {
    fun message(): String = "toggling... connecting return"
}
