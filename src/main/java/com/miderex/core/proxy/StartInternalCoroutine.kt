/*
 * Runs a server task from a coroutine; exceptions from run propagate out unchanged.
 */
package com.miderex.core.proxy

import kotlinx.coroutines.CoroutineScope

private class StartInternalCoroutine(private val block: LocalProxyQosServer.Task) {
	private var scope: CoroutineScope? = null
	var savedScope: Any? = null
	var label: Int = 0

	suspend fun invokeSuspend() {
		block.run()
	}
}
