/*
 * Supplies the fixed onServiceDisconnected message as a zero-argument function.
 */
package com.miderex.sdk

object ServiceDisconnectedAlternateLog : () -> String {
    override fun invoke(): String = "onServiceDisconnected"
}
