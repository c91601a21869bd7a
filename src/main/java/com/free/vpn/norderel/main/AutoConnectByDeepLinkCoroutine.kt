/*
 * Coroutine block that, when launched, hands the stored deep link to the activity's
 * autoConnectByDeepLink and ignores its scope.
 */
package com.free.vpn.norderel.main

import kotlinx.coroutines.CoroutineScope

internal class AutoConnectByDeepLinkCoroutine(
    private val deepLink: String,
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        activity.autoConnectByDeepLink(deepLink)
    }
}
