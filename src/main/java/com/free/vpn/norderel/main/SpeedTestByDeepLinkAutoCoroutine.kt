/*
 * Coroutine block that passes its deep link to the activity's speedTestByDeepLink with true as the
 * second argument; the scope is unused.
 */
package com.free.vpn.norderel.main

import kotlinx.coroutines.CoroutineScope

internal class SpeedTestByDeepLinkAutoCoroutine(
    private val deepLink: String,
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        activity.speedTestByDeepLink(deepLink, true)
    }
}
