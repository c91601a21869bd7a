/*
 * Callback adapter that forwards each connection progress index it receives to the activity's
 * onConnectProgress.
 */
package com.free.vpn.norderel.main

internal class ConnectProgressFunction(
    private val activity: MainActivity
) : Function1<Int, Unit> {

    override fun invoke(p1: Int) {
        callOnConnectProgress(p1)
    }
    fun callOnConnectProgress(index: Int) {
        activity.onConnectProgress(index)
    }
}
