/*
 * Starts the given server when run; scope is lateinit, so reading it before assignment throws.
 */
package com.miderex.core.proxy

import kotlinx.coroutines.CoroutineScope

internal class StartServerCoroutine(
    private val server: LocalProxyQosServer,
) {

    lateinit var scope: CoroutineScope

    suspend fun run() {
        server.start()
    }

}
