/*
 * Holds a suspended call's state; when resumed it stores the incoming value in result and
 * re-enters server.forwardHttp with null and zero arguments, returning its result as is.
 */
package com.miderex.core.proxy

private class ForwardHttpContinuation(val server: LocalProxyQosServer) {
	var result: Any? = null
	var label: Int = 0
	var savedLocal1: Any? = null
	var savedLocal2: Any? = null
	var savedLocal3: Any? = null
	var savedLocal4: Any? = null
	var savedLocal5: Any? = null
	var savedLocal6: Any? = null
	var savedLocal7: Any? = null
	var savedLocal8: Any? = null
	var savedLocal9: Any? = null
	var savedLocal10: Any? = null
	var savedIndex: Int = 0

	suspend fun invokeSuspend(value: Any?): Any? {
		result = value
		return server.forwardHttp(null, 0, null, null)
	}
}
