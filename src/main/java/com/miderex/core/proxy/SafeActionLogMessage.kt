/*
 * Supplies a fixed lazy log text shared within the module.
 */
package com.miderex.core.proxy

internal object SafeActionLogMessage : () -> Any {
	override fun invoke(): Any = "safe action"
}
