/*
 * Shared empty callback: invoking it has no effect.
 */
package com.free.vpn.norderel.main

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
