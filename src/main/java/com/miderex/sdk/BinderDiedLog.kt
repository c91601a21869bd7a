/*
 * Supplies a fixed binder-died message, built only when the function is invoked.
 */
package com.miderex.sdk

object BinderDiedLog : () -> String {
    override fun invoke(): String = "binderDied"

}
