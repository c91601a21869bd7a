package com.miderex.core.dns

import com.miderex.core.util.NoLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext

/**
 * One selector thread for many non-blocking channels: a registered listener runs on this thread
 * each time its channel is ready, and wait() suspends a coroutine until a channel is ready once.
 */
class ChannelMonitor : Thread("ChannelMonitor") {
    /**
     * result completes with the key once the monitor thread has registered the channel, or fails
     * with the registration error.
     */
    private class Registration(
        val channel: SelectableChannel,
        val ops: Int,
        val listener: (SelectionKey) -> Unit
    ) {
        val result = CompletableDeferred<SelectionKey>()
    }

    private val selector = Selector.open()
    /**
     * Registration runs on the selector thread because register blocks while select() is in
     * progress, hence the queue plus wakeup.
     */
    private val pending = ConcurrentLinkedQueue<Registration>()

    @Volatile
    private var running = true

    init {
        // A daemon thread does not keep the process alive. The thread starts as soon as the
        // monitor is constructed.
        isDaemon = true
        start()
    }

    /**
     * Registers the channel with the selector on the monitor thread; the listener is called with
     * the key every time the channel is ready for ops, until the key is cancelled or its interest
     * set changes.
     */
    suspend fun register(channel: SelectableChannel, ops: Int, listener: (SelectionKey) -> Unit): SelectionKey {
        val registration = Registration(channel, ops, listener)
        pending.add(registration)
        // Makes select() return so registerPending runs now rather than on the next unrelated
        // readiness.
        selector.wakeup()
        return registration.result.await()
    }

    /**
     * Suspends until the channel is ready for ops once; the interest set is then cleared so the
     * selector does not fire again for it.
     */
    suspend fun wait(channel: SelectableChannel, ops: Int) = CompletableDeferred<SelectionKey>().run {
        register(channel, ops) {
            if (it.isValid) try {
                // Clearing the interest set stops the selector firing again. The key may be
                // cancelled meanwhile, so a failure here is ignored.
                it.interestOps(0)
            } catch (e: Exception) {
            }
            complete(it)
        }
        await()
    }

    private fun registerPending() {
        while (true) {
            val registration = pending.poll() ?: break
            try {
                registration.result.complete(
                    registration.channel.register(selector, registration.ops, registration.listener)
                )
            } catch (e: ClosedChannelException) {
                registration.result.completeExceptionally(e)
            } catch (e: Exception) {
                registration.result.completeExceptionally(e)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        while (running) {
            val count = try {
                selector.select()
            } catch (e: IOException) {
                NoLog.e("ChannelMonitor", e)
                // A failed select is logged and retried, and pending registrations wait for the
                // next pass.
                continue
            }
            registerPending()
            // select() returns 0 when it was only woken up.
            if (count <= 0) continue
            val iterator = selector.selectedKeys().iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // The selector never clears its selected set, so a key must be removed to be
                // reported afresh next time.
                iterator.remove()
                try {
                    (key.attachment() as (SelectionKey) -> Unit)(key)
                } catch (e: Exception) {
                    // A throwing listener is only logged, so one channel cannot end the loop for
                    // the others.
                    NoLog.e("ChannelMonitor", e)
                }
            }
        }
        // Registrations that came too late fail, and every channel still registered is closed.
        while (true) pending.poll()?.result?.completeExceptionally(ClosedChannelException()) ?: break
        for (key in selector.keys()) try {
            key.channel().close()
        } catch (e: IOException) {
        }
        selector.close()
    }

    /**
     * Stops the selector thread and closes its channels; the result completes once the thread
     * has ended.
     */
    fun close(context: CoroutineContext): Deferred<Unit> = GlobalScope.async(context) {
        // running is volatile, so the loop sees false after the wakeup.
        running = false
        selector.wakeup()
        // join blocks a thread of context until run() has closed every channel.
        join()
    }
}
