/*
 * Builds a log line from the string in a shared reference, read only when invoked, so later
 * updates appear.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

internal class ConnectionProxiesMessage(private val proxiesRef: Ref.ObjectRef<*>) : () -> Any {
    override fun invoke(): Any {
        return "handle connection proxies list: ${proxiesRef.element as String?}"
    }
}
