/*
 * Ensures the VPN service is bound for the app context and returns whether that succeeded. The
 * caller that finds no client raises a shared busy flag, asks the repository to bind with three
 * callbacks, and blocks on a one-slot channel until one of them reports a result. Callers that
 * find a client poll the flag, then return true.
 */
package com.miderex.sdk

import com.miderex.core.IVpnServiceInterface
import com.miderex.core.util.NoLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import app.config.AppEnvironment

internal class BindServiceContinuation(
    private val repository: VpnRepository
) {
    /**
     * Sends false so the blocked bind caller wakes and reports failure.
     */
    private class BindFailedCallback(
        private val channel: Channel<Boolean>
    ) : () -> Unit {
        override fun invoke() {
            channel.offer(false)
        }
    }

    /**
     * Treated like a failed bind: the blocked caller receives false.
     */
    private class BindCancelledCallback(
        private val channel: Channel<Boolean>
    ) : () -> Unit {
        override fun invoke() {
            channel.offer(false)
        }
    }

    /**
     * Registers the running-state listener and reports true. A failed attempt is retried once, and
     * false is sent only if both attempts throw.
     */
    private class RegisterServiceCallback(
        private val channel: Channel<Boolean>,
        private val owner: BindServiceContinuation
    ) : (IVpnServiceInterface) -> Unit {
        override fun invoke(service: IVpnServiceInterface) {
            try {
                service.register(owner.repository.atLeastOneRunningStateListener)
                channel.offer(true)
            } catch (e1: Exception) {
                NoLog.e(VpnRepository.TAG, e1)

                try {
                    service.register(owner.repository.atLeastOneRunningStateListener)
                    channel.offer(true)
                } catch (e2: Exception) {
                    NoLog.e(VpnRepository.TAG, e2)
                    channel.offer(false)
                }
            }
        }
    }

    /**
     * Stores the first value any callback sends in the shared result holder.
     */
    private class BindResultCollector(
        private val channel: Channel<Boolean>,
        private val owner: BindServiceContinuation,
        private val result: Ref.BooleanRef
    ) {
        suspend operator fun invoke(scope: CoroutineScope) {
            result.element = channel.receive()
        }
    }

    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val result = Ref.BooleanRef()
        val context = AppEnvironment.getInstance().context
        // Double-checked lock: the unlocked check skips locking when a client for this context
        // already exists, and the locked check stops two callers from both binding.
        if (repository.clients[context]?.first == null) {
            synchronized(VpnRepository::class.java) {
                if (repository.clients[context]?.first == null) {
                    // Callers that skip the lock because a client exists poll this flag below
                    // until it is cleared.
                    repository.serviceBoundFlag.set(true)

                    NoLog.e(VpnRepository.TAG) { BindStartLog.message() }

                    // Capacity 1 keeps a result that is sent before the collector starts
                    // receiving.
                    val channel = Channel<Boolean>(1)

                    repository.bindVpnService(
                        context,
                        RegisterServiceCallback(channel, this),
                        BindFailedCallback(channel),
                        BindCancelledCallback(channel)
                    )

                    // Blocks this thread, which still holds the lock, until a callback result
                    // arrives.
                    runBlocking { BindResultCollector(channel, this@BindServiceContinuation, result)(this) }

                    repository.serviceBoundFlag.set(false)

                    NoLog.e(VpnRepository.TAG) { BindEndLog.message() }
                } else {
                    // Another caller bound a client while this one waited for the lock.
                    result.element = true
                }
            }
            // False means binding failed or was cancelled, or registration failed twice.
            return result.element
        }

        // Another caller is binding right now; wait until it finishes.
        while (repository.serviceBoundFlag.get()) {
            delay(200L)
        }
        result.element = true
        return result.element
    }

    private object BindStartLog {
        fun message(): String = "stat bind vpn service"
    }

    private object BindEndLog {
        fun message(): String = "end bind vpn service"
    }
}
