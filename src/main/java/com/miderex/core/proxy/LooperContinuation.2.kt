package com.miderex.core.proxy

private class LooperContinuation(val server: LocalProxyQosServer) {
	var result: Any? = null
	var label: Int = 0
	var savedLocal1: Any? = null
	var savedLocal2: Any? = null
	var savedLocal3: Any? = null
	var savedLocal4: Any? = null
	var savedLocal5: Any? = null
	var savedLocal6: Any? = null
	var savedLocal7: Any? = null

	suspend fun invokeSuspend(value: Any?): Any? {
		result = value
		// Resumes the server looper after storing the value it was resumed with.
		return server.looper()
	}
}
