/*
 * Builds a log line from the string in a shared reference, read at invoke time.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

internal class ProxiesListMessage(private val proxiesRef: Ref.ObjectRef<*>) : () -> Any {
    override fun invoke(): Any {
        return "handle connection proxies list: ${proxiesRef.element as String?}"
    }
}
