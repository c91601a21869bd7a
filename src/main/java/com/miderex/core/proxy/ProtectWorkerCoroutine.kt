/*
 * Runs the server's looper inside a coroutine and logs, rather than rethrows, any Exception it
 * raises.
 */
package com.miderex.core.proxy

import com.miderex.core.util.NoLog

import kotlinx.coroutines.CoroutineScope

internal class ProtectWorkerCoroutine(private val server: LocalProxyQosServer) {
	private var scope: CoroutineScope? = null
	var savedScope: Any? = null
	var label: Int = 0

	suspend fun invokeSuspend() {
		try {
			server.looper()
		} catch (e: Exception) {
			NoLog.e("TestQos", { "protect work looper error" }, e)
		}
	}
}
