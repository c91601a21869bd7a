/*
 * Callback adapter that forwards the total time reported when a connection closes to the
 * activity's onConnectionClosed.
 */
package com.free.vpn.norderel.main

internal class ConnectionClosedFunction (
    private val activity: MainActivity
) : Function1<Int, Unit> {

    override fun invoke(p1: Int) {
        callOnConnectionClosed(p1)
    }
    fun callOnConnectionClosed(totalTime: Int) {
        activity.onConnectionClosed(totalTime)
    }
}
