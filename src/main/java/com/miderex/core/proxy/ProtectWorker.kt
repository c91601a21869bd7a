/*
 * Runs a local stream-socket server at the filesystem path from DynamicConfig, through which
 * another process hands over socket descriptors for VpnService.protect and receives pending
 * bypass-list changes. start launches looper on the IO dispatcher, and looper serves one client at
 * a time. Each client sends one byte carrying a descriptor; the worker protects it, closes its own
 * copy and replies with a header byte and, optionally, raw IP address bytes taken from
 * DomainManager's waiting lists. close(scope) clears the shared running flag and then connects
 * once itself, because accept would otherwise stay blocked; after that it resets DomainManager and
 * cancels the start job.
 */
package com.miderex.core.proxy

import android.annotation.SuppressLint
import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import com.miderex.core.dns.DomainManager
import com.miderex.core.dns.DomainName
import com.miderex.core.model.DynamicConfig
import com.miderex.core.util.NoLog
import java.io.FileDescriptor
import java.lang.reflect.Method
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProtectWorker(val context: Context, private val vpnService: VpnService) : Startable,
    Closeable, CoroutineScope {

    private val single = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()
    private var running = AtomicBoolean(true)

    private var metered = false
    private var startJob:Job? = null


    /**
     * Returns null on an empty list instead of throwing, removing and returning index 0 otherwise.
     */
    private fun <T> MutableList<T>.removeFirstOrNull():T?{
        return if(this.isEmpty()){
            null
        }else{
            this.removeAt(0)
        }
    }

    override fun start() {
        // The DomainManager.protectWorker flag is set before looping and reset here only when
        // looper throws; a normal stop resets it in close(scope).
        startJob = launch(Dispatchers.IO) {
            try {
                DomainManager.protectWorker.getAndSet(true)
                looper()
            } catch (e: Exception) {
                NoLog.e("worker", e)
                DomainManager.protectWorker.getAndSet(false)
            }
        }
    }

    override fun close() {

    }

    /**
     * Opens a throwaway connection to the protect socket and writes one byte, so a looper blocked
     * in accept wakes up and sees the cleared running flag.
     */
    private fun invokeSocket() {
        try {
            val socket = LocalSocket(LocalSocket.SOCKET_STREAM)
            socket.connect(LocalSocketAddress(DynamicConfig.getProtectFile(context).absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            socket.outputStream.write(0)
            socket.close()
        } catch (e: Exception) {
            NoLog.e("worker", e)
        }
    }


    fun close(scope: CoroutineScope) {
        // The flag must be cleared before the wake-up connection, or looper would treat that
        // connection as a real request.
        running.set(false)
        invokeSocket()
        DomainManager.protectWorker.getAndSet(false)
        DomainManager.clear()
        scope.launch {
            NoLog.e("protect worker") { "start protect worker job.join() return thread=${Thread.currentThread().id}" }
            startJob?.cancelAndJoin()
            NoLog.e("protect worker") { "protect worker job.join() return" }
        }
    }

    suspend fun looper() {
        // The path is deleted first because binding a filesystem socket fails while a file already
        // exists there.
        val protectFile = DynamicConfig.getProtectFile(context)
        val localSocket = LocalSocket()
        protectFile.delete()
        val endpoint = LocalSocketAddress(
            protectFile.absolutePath,
            LocalSocketAddress.Namespace.FILESYSTEM
        )
        localSocket.bind(endpoint)
        try {
            // Wraps the already bound descriptor as a listening server; the EBADF path below
            // builds a new one from the same descriptor.
            var serverSocket = LocalServerSocket(localSocket.fileDescriptor)
            var client: LocalSocket? = null
            // compareAndSet(true, true) acts as a read that succeeds only while running is true.
            while (running.compareAndSet(true, true) && isActive) {
                try {
                    client = serverSocket.accept()
                    // A client accepted after close(scope) is the wake-up connection, so the loop
                    // ends without serving it.
                    if (!running.compareAndSet(true, true)) {
                        break
                    }
                } catch (e: Exception) {
                    NoLog.e("worker") { "server accept fail with e=${e.message}" }
                    // An EBADF accept failure while still running rebuilds the server socket on
                    // the same bound descriptor after 400 ms; after any failure no client came, so
                    // the loop goes back to accept.
                    if (e.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true && running.compareAndSet(true, true)) {
                        delay(400)
                        serverSocket = LocalServerSocket(localSocket.fileDescriptor)
                    }
                    continue
                }
                // The request byte is read first because the passed descriptors arrive with it;
                // only the first descriptor is used.
                val request = client?.inputStream?.read()
                val ancillaryFileDescriptors = client?.ancillaryFileDescriptors
                val size = ancillaryFileDescriptors?.size
                val descriptor = ancillaryFileDescriptors?.firstOrNull()
                val invokeFd = descriptor?.let { fdInt(it) }
                val success = invokeFd?.let { vpnService.protect(it) } ?: false

                if(!success){
                    NoLog.e("worker") { "got ascii char: ${request?.toChar()} size is $size invokeFd is $invokeFd success is $success" }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // The received descriptor is this process's own copy, so it is closed once
                        // protect has seen it, whether or not protect succeeded.
                        descriptor?.also { fd -> Os.close(fd) }
                    } catch (e: ErrnoException) {
                        NoLog.e("worker", e)
                    }
                }
                try {
                    val bypassHosts = DomainManager.getWaitingBypassDomainList()
                    val removeHost = DomainManager.getWaitingRemoveDomainList()
                    // The case is chosen by isBypassing, but the branches below try bypass first:
                    // with isBypassing false, an empty remove list and three waiting bypass hosts,
                    // nothing is sent but the plain 0 or -1 byte.
                    val allEmpty = if(DomainManager.isBypassing()){
                        bypassHosts.isEmpty()
                    }else{
                        removeHost.isEmpty()
                    }
                    // Header byte: entry count * 10 + operation code, or -1 when protect failed
                    if (allEmpty) {
                        //啥都没有
                        client?.outputStream?.write(if (success) 0 else -1)
                    } else if (bypassHosts.isNotEmpty()) {
                        // At most 10 entries go per request. For example, 3 hosts with protect
                        // succeeding give a header of 0x01 + 30 = 31, followed by three raw
                        // addresses of 4 bytes each for IPv4 or 16 bytes each for IPv6.
                        val take = bypassHosts.take(10)
                        client?.outputStream?.write(
                            if (success) {
                                // A failed protect still sends the addresses but writes -1, which
                                // the stream truncates to the byte 0xFF.
                                0x01 + take.size * 10
                            } else -1
                        )
                        take.forEach {
                            val address = InetAddress.getByName(it.ip).address
                            client?.outputStream?.write(address, 0, address.size)
                            DomainManager.updateStatus(it, DomainName.STATUS_BYPASSED)
                        }
                        NoLog.e("bypassHost") {
                            "add bypass ip ${take.joinToString(" ") { "${it.host}_${it.ip}" }}  to acl"
                        }
                    } else if (removeHost.isNotEmpty()) {
                        //执行移除操作
                        if (DomainManager.removeMode == DomainManager.REMOVE_MODE_SEQUENTLY) {
                            // Sequential removal also sends batches of at most 10, so 10 entries
                            // give a header of 0x02 + 100 = 102; the rest wait for later requests.
                            val take = removeHost.take(10)
                            client?.outputStream?.write(
                                if (success) {
                                    0x02 + take.size * 10
                                } else -1
                            )
                            take.forEach {
                                val address = InetAddress.getByName(it.ip).address
                                client?.outputStream?.write(address, 0, address.size)
                                DomainManager.updateStatus(it, DomainName.STATUS_NOT_BYPASSED)
                            }
                            NoLog.e("bypassHost") { "remove bypass sent ${take.joinToString(" "){"${it.host}_${it.ip}"}}  to acl" }
                            // The log fires when this batch used up the waiting remove list.
                            if (removeHost.size - take.size <= 0) {
                                NoLog.e("bypassHost") { "remove all bypassed ips" }
                            }
                        } else {
                            // In any other remove mode, code 3 is sent with no addresses, and
                            // every waiting entry is marked not bypassed at once.
                            client?.outputStream?.write(if (success) 3 else -1)
                            removeHost.forEach { DomainManager.updateStatus(it, DomainName.STATUS_NOT_BYPASSED) }
                            NoLog.e("bypassHost") { "remove all bypassed host" }
                        }
                    }
                } catch (e: Exception) {
                    NoLog.e("worker", e)
                } finally {
                    try {
                        // Each client is closed after its reply, so a client makes exactly one
                        // request per connection.
                        client?.close()
                    } catch (e: Exception) {
                        NoLog.e("worker", e)
                    }
                }
            }
            serverSocket.close()
            // Closes the wake-up client that ended the loop without being served.
            client?.close()

        } catch (e: Exception) {
            NoLog.e("worker", e)
        }
    }

    companion object {
        /**
         * The hidden FileDescriptor.getInt$ of Android's runtime, looked up once; a runtime without
         * it (a plain JVM) gets null, and its descriptors are not protected.
         */
        @SuppressLint("DiscouragedPrivateApi")
        private val getInt: Method? = try {
            FileDescriptor::class.java.getDeclaredMethod("getInt$")
        } catch (e: NoSuchMethodException) {
            null
        }

        /**
         * Yields -1 when getInt$ is unavailable or does not return an Int.
         */
        internal fun fdInt(fd: FileDescriptor): Int = getInt?.invoke(fd) as? Int ?: -1
    }
}
