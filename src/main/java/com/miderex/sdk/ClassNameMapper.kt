/*
 * Returns the simple name of the listener's runtime class, not its declared type.
 */
package com.miderex.sdk

import app.log2.VpnEventListener

internal object ClassNameMapper {
    fun map(listener: VpnEventListener): String = listener::class.java.simpleName
}
