/*
 * Formats the optional context into a bind log message, printing null as "null".
 */
package com.miderex.sdk

import android.content.Context

internal class BindContextLog(
    private val context: Context?
) {
    fun message(): String = "bindVpnService context=$context"
}
