package com.miderex.core.proxy

private object SafeActionLogMessage : () -> Any {
	/**
	 * A constant message, produced only when the logger asks for it.
	 */
	override fun invoke(): Any = "safe action"
}
