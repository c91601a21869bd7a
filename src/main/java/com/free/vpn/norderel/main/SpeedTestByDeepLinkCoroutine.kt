/*
 * Same as SpeedTestByDeepLinkAutoCoroutine, but calls speedTestByDeepLink with false as its second
 * argument.
 */
package com.free.vpn.norderel.main

import kotlinx.coroutines.CoroutineScope

internal class SpeedTestByDeepLinkCoroutine(
    private val deepLink: String,
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        activity.speedTestByDeepLink(deepLink, false)
    }
}
