/*
 * Supplies one constant log string when invoked and keeps no state.
 */
package com.miderex.core.proxy

internal object EndCloseProtectMessage : () -> String {

    override fun invoke(): String = "end to close protect worker"

}
