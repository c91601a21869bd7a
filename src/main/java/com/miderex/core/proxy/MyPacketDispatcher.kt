/*
 * Runs a local-socket server that answers connection-ownership queries: each client sends a
 * 20-byte record naming a local and remote IPv4 endpoint plus a protocol flag, and gets back one
 * byte saying whether this app's UID owns that connection. start launches looper on the IO
 * dispatcher, and looper binds the socket file, accepts clients one at a time, decodes each
 * record, consults the shared per-protocol caches and otherwise asks the platform, or the /proc
 * tables, for the owner. Shutdown goes through close(scope), which sets terminating, wakes the
 * blocked accept by connecting to the socket itself, and clears the caches. It then polls until
 * the guarded native process is gone or a client has been told to stop, and finally cancels and
 * joins the looper job.
 */
package com.miderex.core.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.system.OsConstants
import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.model.DynamicConfig
import com.miderex.core.util.NoLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlin.random.Random

class MyPacketDispatcher(private val context: Context,
                         private val vpnService: VpnService,
                         private val guardedProcessPool: GuardedProcessPool?): Startable, Closeable, CoroutineScope {

    companion object {
        /**
         * Set once a /proc row has too few columns; from then on getPackageName returns null at
         * once, so on pre-Q devices every lookup reports a non-owned connection.
         */
        private var cantUseAcl = false

        /**
         * Ownership caches shared across all instances, split by owned or not and by TCP or UDP;
         * keys and values are String.hashCode of "ip" followed by the port, so distinct endpoints
         * can collide.
         */
        var ourPacketPool = ConcurrentHashMap<Int, Int>()        //key => int(dst ip + dst port)  value int(src ip + src port)
        var notOurPacketPool = ConcurrentHashMap<Int, Int>()
        var ourDatagramPool = ConcurrentHashMap<Int, Int>()
        var notOurDatagramPool = ConcurrentHashMap<Int, Int>()
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()

    private var startJob: Job? = null
    private val TAG = "MyPacketDispatcher"
    /**
     * Cleared to stop the accept loop; looper tests it with compareAndSet(true, true), which is
     * only a read.
     */
    private var running = AtomicBoolean(true)
    /**
     * Receives one request; bytes 0-3 and 4-5 hold the local IPv4 address and port, 8-11 and 12-13
     * the remote ones, and byte 16 is 1 for TCP, all big-endian.
     */
    private val buffer = ByteArray(20)
    /**
     * Set by close(scope) and cleared either by looper once a stop byte is sent or by invokeSocket
     * when the connect fails; close's polling loop runs only while it stays set.
     */
    private var terminating = AtomicBoolean(false)

    /**
     * Column indexes into a whitespace-split row of /proc/net/tcp or udp, after trimming, where
     * column 1 is "HEXIP:HEXPORT" and column 7 is the UID.
     */
    private val INDEX_UID_COL = 7;
    private val INDEX_LOCAL_ADDRESS_COL = 1;
    private val PROC_FILE_TCP = "/proc/net/tcp";
    private val PROC_FILE_UDP = "/proc/net/udp";

    /**
     * Finds the row whose local port equals remotePort and maps its UID to a package name; returns
     * null when cantUseAcl is set, and an empty string when no row matches or reading fails.
     */
    private fun getPackageName(context: Context, remotePort: Int, isTcp: Boolean): String? {
        if(cantUseAcl) {
            return null
        }

        var packageName: String? = ""

        try {
            val br = BufferedReader(FileReader(if (isTcp) PROC_FILE_TCP else PROC_FILE_UDP))
            var line: String?
            val hexRemotePort = Integer.toHexString(remotePort).toUpperCase(Locale.ENGLISH)
            // Cheap prefilter: the hex port must appear somewhere before this app's UID text, so
            // most rows of other apps are skipped before splitting.
            val pattern = String.format("(%s).*%s", hexRemotePort, android.os.Process.myUid())
            val regex = Regex(pattern)

            // Discards the header row.
            br.readLine()
            while (br.readLine().also { line = it } != null) {
                if(!regex.containsMatchIn(line!!)) {
                    continue
                }

                val fields = line!!.trim().split("\\s+".toRegex()).toTypedArray()

                if(!isTcp) {
                    NoLog.e(TAG) { "remotePort:$remotePort isPackageName line = ${fields.joinToString(" ")}" }
                }

                if (fields.size < INDEX_UID_COL + 1) {
                    cantUseAcl = true
                    /** TODO 处理获取失败的 case*/
                    continue
                }
                val local = fields[INDEX_LOCAL_ADDRESS_COL]
                if (local.isEmpty()) continue
                val parts = local.split(":").toTypedArray()
                if (parts.size != 2) continue
                val port = parts[1]
                // Exact check after the loose regex, e.g. local "0100007F:1F90" gives port 8080
                // and matches only remotePort 8080.
                if (port.toInt(16) != remotePort) continue


                val uid = fields[INDEX_UID_COL].toInt()

                // The first row passing every check decides the result, and the loop stops.
                packageName = context.packageManager.getNameForUid(uid)

                if(!isTcp) {
                    NoLog.e(TAG) { "isPackageName uid=$uid packageName=$packageName" }
                }

                break
            }
            br.close()
        } catch (e: Exception) {
            NoLog.e(TAG, { e.message }, e)
        }

        return packageName
    }

    /**
     * Connects to the server's own socket file and writes one byte so a blocked accept returns; if
     * connecting fails, both flags are cleared, which also ends close's polling loop.
     */
    private fun invokeSocket() {
        var clientSocket: LocalSocket? = null
        try {
            clientSocket = LocalSocket(LocalSocket.SOCKET_STREAM)
            val address = LocalSocketAddress(DynamicConfig.getGoogleAdsFile(context).absolutePath, LocalSocketAddress.Namespace.FILESYSTEM)
            clientSocket.connect(address)

            val outputStream = clientSocket.outputStream
            // OutputStream.write keeps only the low 8 bits, the same byte looper compares against
            // buffer[0].
            outputStream.write(1111)
        }
        catch (e: Exception) {
            NoLog.e(TAG, e)
            running.set(false)
            terminating.set(false)
        }
        finally {
            if(clientSocket != null) {
                try {
                    clientSocket.close()
                }
                catch (e: Exception) {
                    NoLog.e(TAG, { "my acl dispatcher" }, e)
                }
            }
        }
    }

    /**
     * Shell-based ownership test: greps netstat output for the port followed by this app's UID and
     * reports true if the collected output contains the UID; stdout is read even when the wait
     * times out.
     */
    private fun isOurAppPacket(remotePort: Int): Boolean {
        var output = ""
        try {
            val cmd = arrayOf("/system/bin/sh", "-c", "/system/bin/netstat -tne | grep -m 1 -e '${remotePort}.*${android.os.Process.myUid()}'")
            var process = Runtime.getRuntime().exec(cmd)
            try {
                myWaitFor(process, 500, TimeUnit.MILLISECONDS)
                NoLog.e(TAG) { "cmd netstat -tne | grep -m 1 -e '${remotePort}.*${android.os.Process.myUid()}'" }
            }
            catch (e: Exception) {
                NoLog.e(TAG, e)
            }

            val errReader = BufferedReader(InputStreamReader(process.errorStream))
            val stdInput = BufferedReader(InputStreamReader(process.inputStream))
            var line: String?

            try {
                NoLog.e(TAG) { "start read console cmd netstat -tne | grep -m 1 -e '${remotePort}.*${android.os.Process.myUid()}'" }
                line = stdInput.readLine()

                while (line != null && line != "null") {
                    output += line + "\n"
                    line = stdInput.readLine()
                }

                NoLog.e(TAG) { "netstat -tne | grep -m 1 -e '${remotePort}.*${android.os.Process.myUid()}'\n -> $output" }
            }
            catch (e: Exception) {
                NoLog.e(TAG, e)
            }

            errReader.close()
            stdInput.close()
        }
        catch (e: Exception) {
            NoLog.e(TAG, e)
        }

        return output.contains(android.os.Process.myUid().toString())
    }

    /**
     * Returns whether this app's UID owns the connection; on Android Q and later the platform
     * lookup decides, so the /proc tables and cantUseAcl are only used on older devices.
     */
    private fun isOurAppPacket2(srcIp: String, srcPort: Int, dstIp: String, dstPort: Int, isTcp: Boolean): Boolean {
        val remote = InetSocketAddress(dstIp, dstPort)
        val local = InetSocketAddress(srcIp, srcPort)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val uid: Int? = cm?.getConnectionOwnerUid(if(isTcp) OsConstants.IPPROTO_TCP else OsConstants.IPPROTO_UDP, remote, local)
            NoLog.e(TAG) { "isOurAppPacket2 called get the current connection ($local) -> ($remote) uid = $uid" }
            // A null UID (no ConnectivityManager) counts as not owned.
            return uid != null && uid == android.os.Process.myUid()
        }

        // The /proc lookup is keyed on the destination port for TCP but on the source port for
        // UDP, and the resulting name must equal this app's package name.
        return getPackageName(context, if(isTcp) dstPort else srcPort, isTcp) == context.packageName
    }

    /**
     * Polls exitValue until the process exits or the timeout passes, sleeping at most 100 ms per
     * round; returns false on timeout without killing the process.
     */
    private fun myWaitFor(process: Process, timeout: Long, unit: TimeUnit): Boolean {
        val startTime = System.nanoTime()
        var rem = unit.toNanos(timeout)
        do {
            try {
                process.exitValue()
                return true
            } catch (ex: IllegalThreadStateException) {
                // For example, 250 ms remaining sleeps min(251, 100) = 100 ms, so the exit is
                // noticed within about 100 ms.
                if (rem > 0) Thread.sleep(min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, 100L))
            }
            rem = unit.toNanos(timeout) - (System.nanoTime() - startTime)
        } while (rem > 0)

        return false
    }

    /**
     * The caches are cleared at once, while the wait runs in a coroutine on the caller's scope, so
     * this returns before the looper has stopped.
     */
    fun close(scope: CoroutineScope) {
        terminating.set(true)

        //尽快结束 looper 的 accept
        invokeSocket()

        ourPacketPool.clear()
        notOurPacketPool.clear()
        ourDatagramPool.clear()
        notOurDatagramPool.clear()

        scope.launch {
            NoLog.e(TAG) { "start packet dispatching job.join() return thread=${Thread.currentThread().id}" }
            var exited = false
            while (terminating.get() && exited == false) {
                // A null pool counts as terminated, so the loop ends on its first pass when no
                // pool was given.
                exited = guardedProcessPool?.isProcessTerminated("libbcde.so") != false
                if(exited) {
                    //尽快结束 looper 的 accept
                    running.set(false)
                    invokeSocket()
                }

                delay(100)
            }

            // 取消 startJob 并等待其结束后再释放资源
            startJob?.cancelAndJoin()
            // Reached once terminating has been cleared, either here, by looper or by
            // invokeSocket, after startJob has finished.
            NoLog.e(TAG) { "end packet dispatching job.join() return" }
        }
    }

    /**
     * Runs until running is cleared, the coroutine is cancelled, or the server socket cannot be
     * created; all exceptions are logged, not thrown.
     */
    @Throws(IOException::class)
    suspend fun looper() {
        //删除老的文件
        val sockFile = DynamicConfig.getGoogleAdsFile(context)
        // The bind fails if the socket file from an earlier run still exists.
        sockFile.delete()

        val receiver: LocalSocket = LocalSocket()
        receiver.bind(LocalSocketAddress(sockFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))

        var localServerSocket: LocalServerSocket

        try {
            // The server socket wraps the bound descriptor, which lets a later rebuild reuse it
            // without binding again.
            localServerSocket = LocalServerSocket(receiver.fileDescriptor)
        } catch (e: Exception) {
            NoLog.e(TAG, e)
            return
        }

        var client: LocalSocket? = null

        try {
            while (true) {
                try {
                    if(running.compareAndSet(true, true) == false || isActive == false ) {
                        break
                    }

                    // The previous client got its reply; it is closed before the next one comes.
                    client?.close()
                    client = localServerSocket.accept()
                    if(running.compareAndSet(true, true) == false) {
                        break
                    }
                } catch (e: Exception) {
                    NoLog.e(TAG) { "server accept fail with e=${e.message}" }

                    var needRecreate = false
                    var errorMessage = e.message
                    if (errorMessage != null) {
                        errorMessage = errorMessage.toLowerCase(Locale.ENGLISH)
                        // Only an EBADF failure rebuilds the server socket on the same bound
                        // descriptor, after a 400 ms pause. After any accept failure no client
                        // came, so the loop goes back to accept.
                        needRecreate = errorMessage.contains("ebadf")
                    }
                    if (needRecreate && running.compareAndSet(true, true)) {
                        delay(400)
                        localServerSocket = LocalServerSocket(receiver.fileDescriptor)
                    }
                    continue
                }

                val inputStream = client?.inputStream
                // A short or failed read leaves older bytes in buffer; the wake-up byte from
                // invokeSocket makes the loop skip to the next accept.
                if (client == null || inputStream == null || inputStream.read(buffer) != 20) {
                    if (buffer[0] == 1111.toByte()) {
                        NoLog.e(TAG) { "it's time to close all packet dispatching" }
                        continue
                    }
                } else if(terminating.get() == true) {
                    try {
                        NoLog.e(TAG) { "start send tag to tun2socks server" }
                        client.outputStream?.write(2)
                        NoLog.e(TAG) { "end send tag to tun2socks server" }
                    }
                    catch (e: Exception) {
                        NoLog.e(TAG, { "send close tag to tun2socks error" }, e)
                    }
                    finally {
                        //尽快结束 looper 的 accept
                        running.set(false)
                        terminating.set(false)
                    }
                }

                val localAddressBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN)
                val localIpInt = localAddressBuffer.getInt(0)
                val localIp = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    localIpInt shr 24 and 0xff,
                    localIpInt shr 16 and 0xff,
                    localIpInt shr 8 and 0xff,
                    localIpInt and 0xff)
                val localPort = localAddressBuffer.getShort(4).toInt() and 0xffff

                //随机延时 50 ~ 500 毫秒
                delay(50 + Random.nextLong(450))

                val remoteAddressBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN)
                val remoteIpInt = remoteAddressBuffer.getInt(8)
                val remoteIp = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    remoteIpInt shr 24 and 0xff,
                    remoteIpInt shr 16 and 0xff,
                    remoteIpInt shr 8 and 0xff,
                    remoteIpInt and 0xff)
                val remotePort = remoteAddressBuffer.getShort(12).toInt() and 0xffff
                // Any protocol byte other than 1 is treated as UDP.
                val isTcp = remoteAddressBuffer.get(16).toInt() == 1

                val pre = System.currentTimeMillis()
                val hashKey = "$remoteIp$remotePort".hashCode()
                val localHashKey = "$localIp$localPort".hashCode()
                val curPool = if(isTcp) ourPacketPool else ourDatagramPool
                val curNotPool = if(isTcp) notOurPacketPool else notOurDatagramPool
                val ourPort = curPool.get(hashKey)
                val notOurPort = curNotPool.get(hashKey)
                // A cached entry is trusted only if its stored local endpoint matches this
                // request; with no entry, or a stale one, the owner is looked up again and the
                // cache entry for this remote endpoint is overwritten below.
                val isOurApp =
                    when {
                        (ourPort == null && notOurPort == null)
                            || (ourPort != null && localHashKey != ourPort)
                            || (notOurPort != null && localHashKey != notOurPort) -> isOurAppPacket2(localIp, localPort, remoteIp, remotePort, isTcp)
                        ourPort != null && localHashKey == ourPort -> true
                        else -> false
                    }

                if(isOurApp) {
                    // Only the pool for the verdict is written, so an endpoint can sit in both
                    // pools; a matching owned entry then wins over a matching non-owned one.
                    curPool.put(hashKey, localHashKey)
                }
                else {
                    curNotPool.put(hashKey, localHashKey)
                }

                NoLog.e(TAG) { "cantUseAcl = $cantUseAcl consumed = ${System.currentTimeMillis() - pre} local($localIp:$localPort) -> remote($remoteIp:$remotePort) ${if(isTcp) "tcp" else "udp" } ${if(isOurApp) "is" else "isn't"} our ip" }

                val os = client?.outputStream
                // The reply byte is 0 for traffic owned by this app's UID and 1 for all other
                // traffic. A client that has gone already gets none, and the loop goes on.
                var verdict = if(isOurApp) 0 else 1
                try {
                    os?.write(verdict)
                } catch (e: Exception) {
                    NoLog.e(TAG, e)
                }
            }
            // Reached only after a break; the server socket and the last client are closed, while
            // the bound receiver descriptor is left open.
            localServerSocket.close()
            client?.close()
        } catch (e: Exception) {
            NoLog.e(TAG, e)
        }
    }

    /**
     * The job runs in this object's own scope on the IO dispatcher, and its handle lets
     * close(scope) cancel and join it.
     */
    override fun start() {
        startJob = launch(Dispatchers.IO) {
            try {
                looper()
            }
            catch (e: Exception) {
                NoLog.e(TAG, e)
            }
        }
    }

    /**
     * Does nothing; shutdown is done through close(scope).
     */
    override fun close() {
    }
}
