/*
 * Returns the plain onServiceDisconnected text each time it is invoked.
 */
package com.miderex.sdk

object ServiceDisconnectedLog : () -> String {
    override fun invoke(): String = "onServiceDisconnected"
}
