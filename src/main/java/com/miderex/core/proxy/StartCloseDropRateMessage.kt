package com.miderex.core.proxy

/**
 * Fixed log text written before the drop rate guard job is cancelled.
 */
internal object StartCloseDropRateMessage : () -> String {

    override fun invoke(): String = "start to close drop rate server"

}
