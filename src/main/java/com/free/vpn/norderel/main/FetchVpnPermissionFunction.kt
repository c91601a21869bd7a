/*
 * Callback adapter that hands the Boolean channel it receives to the activity's
 * fetchVpnPermission; it neither sends to nor closes the channel itself.
 */
package com.free.vpn.norderel.main

import kotlinx.coroutines.channels.Channel

internal class FetchVpnPermissionFunction(
    private val activity: MainActivity
) : Function1<Channel<Boolean>, Unit> {

    override fun invoke(p1: Channel<Boolean>) {
        callFetchVpnPermission(p1)
    }

    fun callFetchVpnPermission(channel: Channel<Boolean>) {
        activity.fetchVpnPermission(channel)
    }

}
