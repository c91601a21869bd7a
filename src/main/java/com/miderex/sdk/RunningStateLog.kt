/*
 * Formats a nullable running state for logging, printing null as "null".
 */
package com.miderex.sdk

internal class RunningStateLog(
    private val runningState: Int?
) {
    fun message(): String = "runningState=$runningState"
}
