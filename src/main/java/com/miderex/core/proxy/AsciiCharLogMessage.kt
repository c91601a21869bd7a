/*
 * Lazily formats a log line about a received character and its flags.
 */
package com.miderex.core.proxy

import kotlin.jvm.internal.Ref

private class AsciiCharLogMessage(
	private val ascii: Int?,
	private val size: Int?,
	private val invokeFd: Int?,
	private val success: Ref.BooleanRef
) : () -> Any {
	override fun invoke(): Any {
		// A null code prints as "null"; success is read only when logged.
		val char = ascii?.toChar()
		return "got ascii char: $char size is $size invokeFd is $invokeFd success is ${success.element}"
	}
}
