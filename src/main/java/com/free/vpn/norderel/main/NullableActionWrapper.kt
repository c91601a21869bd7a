/*
 * Lets a nullable callback be passed where a non-null action is required.
 */
package com.free.vpn.norderel.main

/**
 * 包装可为空的回调，调用时自动判空
 */
internal class NullableActionWrapper(
    private val action: (() -> Unit)?
) : () -> Unit {

    override fun invoke() {
        action?.invoke()
    }
}
