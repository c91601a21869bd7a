/*
 * Fixed log text written after the drop rate guard job ends.
 */
package com.miderex.core.proxy

internal object EndCloseDropRateMessage : () -> String {

    override fun invoke(): String = "end to close drop rate server"

}
