/*
 * Formats an integer running state into the status-sync log message.
 */
package com.miderex.sdk

internal class SyncStatusLog(
    private val runningState: Int
) {
    fun message(): String = "syncVpnStatus runningState=$runningState"
}
