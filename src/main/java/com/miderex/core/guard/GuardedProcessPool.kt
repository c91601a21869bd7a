package com.miderex.core.guard

import android.content.Context
import android.os.SystemClock
import android.system.OsConstants
import com.miderex.core.proxy.ErrorStreamReader
import com.miderex.core.proxy.ExitCodeMessage
import com.miderex.core.proxy.ExitExceptionMessage
import com.miderex.core.proxy.FinallyStopMessage
import com.miderex.core.proxy.KillProcessCoroutine
import com.miderex.core.proxy.LooperContinuation
import com.miderex.core.proxy.PidFieldLookup
import com.miderex.core.proxy.RestartMessage
import com.miderex.core.proxy.StartProcessArgsMessage
import com.miderex.core.proxy.StartProcessMessage
import com.miderex.core.util.NoLog
import com.miderex.core.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import process.stream.log.level.StreamLogLevel
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Starts named executables and guards them: a process that exits is started again, one that exits
 * within a second of its start is fatal and reported to onFatal. Closing the pool stops them all.
 */
class GuardedProcessPool(private val onFatal: (Throwable) -> Unit) : CoroutineScope {
    companion object {
        private const val TAG = "GuardedProcessPool"

        /** The platform's private pid field, read only where SIGTERM is sent by pid (API 21-23). */
        val pid: Field by lazy(PidFieldLookup)
    }

    /**
     * Dispatchers.IO with the pool's own Job, so cancel() in close() ends every guard's looper at
     * once.
     */
    override val coroutineContext = Dispatchers.IO + Job()
    private val guards = ConcurrentHashMap<String, Guard>()

    /**
     * One named process and its restart loop. The process field is replaced on every restart, so
     * read it anew rather than keeping a reference.
     */
    inner class Guard(val name: String, val command: List<String>, val directory: File?) {
        lateinit var process: Process
        var job: Job? = null

        fun start() {
            NoLog.e(TAG, StartProcessMessage(this))
            // Must run before looper() starts, because looper reads the lateinit process straight
            // away.
            process = ProcessBuilder(command).directory(directory).start()
        }

        /** Logs each line of the stream under the process name until it ends. */
        fun readStream(input: InputStream, level: StreamLogLevel) {
            try {
                // An IOException ends reading quietly; the stream breaks when the process dies or
                // is killed.
                input.bufferedReader().forEachLine { line -> NoLog.e(name) { "${level.name}: $line" } }
            } catch (e: IOException) {
            }
        }

        internal suspend fun looper(state: LooperContinuation) {
            var running = true
            // Rendezvous channel: the exit thread stays blocked in send until looper receives the
            // code.
            val exitChannel = Channel<Int>()
            try {
                while (true) {
                    // Each round starts new reader and exit threads, because start() has replaced
                    // process.
                    thread(name = "stderr-$name", block = ErrorStreamReader(this))
                    thread(name = "stdout-$name") { readStream(process.inputStream, StreamLogLevel.INFO) }
                    thread(name = "$name-exit") { runBlocking { exitChannel.send(process.waitFor()) } }
                    // The short-life check counts from here, after the threads are started, not
                    // from the process launch.
                    val startTime = SystemClock.elapsedRealtime()
                    val exitCode = exitChannel.receive()
                    // The process has exited, so finally has nothing to kill until the restart
                    // succeeds.
                    running = false
                    when {
                        // Too short a life ends the loop through the IOException catch instead of
                        // restarting.
                        SystemClock.elapsedRealtime() - startTime < state.delayMillis ->
                            throw IOException("$name exits too fast (exit code: $exitCode)")
                        // A shell-style exit status of 128 plus the signal, so 128 + 9 = 137 for
                        // SIGKILL.
                        exitCode == 128 + OsConstants.SIGKILL -> NoLog.e(TAG) { "$name was killed" }
                        else -> NoLog.e(TAG, ExitCodeMessage(this, exitCode))
                    }
                    state.restartCount++
                    NoLog.e(TAG, RestartMessage(this, exitCode))
                    start()
                    // If start() throws, running stays false and the catch reports the failure as
                    // fatal.
                    running = true
                }
            } catch (e: IOException) {
                NoLog.e(TAG, ExitExceptionMessage(this), e)
                // Launched outside the pool's scope, so onFatal still runs while the pool is being
                // cancelled.
                GlobalScope.launch(Dispatchers.IO) { onFatal(e) }
            } finally {
                // Reached on cancellation with a live process. NonCancellable lets the kill
                // suspend even though the job is already cancelled.
                if (running) withContext(NonCancellable) {
                    NoLog.e(TAG, FinallyStopMessage(this@Guard))
                    KillProcessCoroutine(this@Guard, exitChannel).run()
                }
            }
        }
    }

    /**
     * Starts cmd under the key name in the working dir and guards it; the name must not be in use.
     */
    fun start(name: String, cmd: List<String>, context: Context) {
        // A duplicate name throws IllegalArgumentException and leaves the running guard alone.
        require(!guards.containsKey(name)) { "$name is already running" }
        val guard = Guard(name, cmd, Utils.dir(context))
        NoLog.e(TAG, StartProcessArgsMessage(guard))
        // Started before it is registered, so a launch that throws leaves no entry under the name.
        guard.start()
        guards[name] = guard
        // looper receives a fresh LooperContinuation, so each guard keeps its own restartCount.
        guard.job = launch { guard.looper(LooperContinuation(guard)) }
    }

    fun guard(name: String): Guard? = guards[name]

    /**
     * True as well when no guard is registered under the name.
     */
    fun isProcessTerminated(name: String): Boolean = guards[name]?.process?.isAlive != true

    fun closeProcess(name: String) {
        // Cancelling the job runs looper's finally, which kills the process if it is running.
        guards.remove(name)?.job?.cancel()
    }

    /**
     * Stops every process; scope waits for them to be gone.
     */
    fun close(scope: CoroutineScope) {
        cancel()
        // Taken from coroutineContext after cancel(), so the caller can join the cancelled job.
        val job = coroutineContext[Job]!!
        guards.clear()
        // The join happens in the caller's scope, so close() itself never blocks.
        scope.launch { job.join() }
    }
}
