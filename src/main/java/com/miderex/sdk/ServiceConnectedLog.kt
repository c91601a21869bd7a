/*
 * Supplies an onServiceConnected message tagged with the id of the invoking thread.
 */
package com.miderex.sdk

object ServiceConnectedLog : () -> String {
    override fun invoke(): String = "onServiceConnected thread=${Thread.currentThread().id}"
}
