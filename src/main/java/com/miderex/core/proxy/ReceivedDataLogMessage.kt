/*
 * Supplies a fixed lazy log text for incoming remote data.
 */
package com.miderex.core.proxy

private object ReceivedDataLogMessage : () -> Any {
	override fun invoke(): Any = "received remote data"
}
