/*
 * Lazily builds the log text for a failed server accept.
 */
package com.miderex.core.proxy

private class AcceptFailLogMessage(private val e: Exception) : () -> Any {
	override fun invoke(): Any {
		return "server accept fail with e=" + e.message
	}
}
