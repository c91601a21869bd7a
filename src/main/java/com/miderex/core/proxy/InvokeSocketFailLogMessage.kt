/*
 * Supplies a fixed lazy log text for a failed socket invocation.
 */
package com.miderex.core.proxy

private object InvokeSocketFailLogMessage : () -> Any {
	override fun invoke(): Any = "invoke socket fail"
}
