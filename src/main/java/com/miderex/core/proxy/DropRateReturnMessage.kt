/*
 * Supplies one fixed log text through the function-to-string interface.
 */
package com.miderex.core.proxy

internal object DropRateReturnMessage : () -> String {

    override fun invoke(): String = "local drop rate server return"

}
