package com.miderex.core.proxy

/**
 * Supplies one constant log string when invoked and keeps no state.
 */
internal object StartCloseProtectMessage : () -> String {

    override fun invoke(): String = "start to close protect worker"

}
