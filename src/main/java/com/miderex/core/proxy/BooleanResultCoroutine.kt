/*
 * Holds a fixed Boolean and returns it unchanged from invokeSuspend.
 */
package com.miderex.core.proxy

internal class BooleanResultCoroutine(
    private val value: Boolean,
) {

    fun invokeSuspend(): Boolean = value

}
