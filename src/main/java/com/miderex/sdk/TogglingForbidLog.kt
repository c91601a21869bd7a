/*
 * Returns constant text saying toggling returned because it was forbidden.
 */
package com.miderex.sdk

internal object TogglingForbidLog {
    fun message(): String = "toggling... forbid return"
}
