/*
 * Returns constant text saying toggling returned because it was already running.
 */
package com.miderex.sdk

internal object TogglingRunningLog {
    fun message(): String = "toggling... running return"
}
