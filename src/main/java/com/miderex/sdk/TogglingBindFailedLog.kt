/*
 * Returns constant text saying toggling returned because the service could not bind.
 */
package com.miderex.sdk

internal object TogglingBindFailedLog {
    fun message(): String = "toggling... can not bind service return"
}
