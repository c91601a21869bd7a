package com.miderex.core.proxy

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import com.miderex.core.BaseVpnService
import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.model.DynamicConfig
import com.miderex.core.util.NoLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileDescriptor
import java.io.IOException

/**
 * Runs tun2socks (libbcde.so) on the tunnel: it forwards the tunnel's TCP and UDP to the local
 * SOCKS5 server and its DNS to the local DNS server, and gets the tunnel descriptor over the unix
 * socket sock_path. onFail runs when the descriptor cannot be handed over.
 */
class Tun2SocksServer(
    private val vpnService: BaseVpnService,
    private val processPool: GuardedProcessPool,
    private val tunfd: ParcelFileDescriptor,
    private val onFail: () -> Unit
) : Startable {
    private var sendJob: Job? = null

    override fun start() {
        val fdPath = DynamicConfig.getFdPath(vpnService)
        // Any socket file left at this path is removed before tun2socks is started with it.
        File(fdPath).delete()
        val cmd = arrayListOf(
            File(vpnService.applicationInfo.nativeLibraryDir, "libbcde.so").absolutePath,
            "--netif-ipaddr", DynamicConfig.tun2SocksAddress,
            "--socks-server-addr", "${DynamicConfig.localSocks5Address}:${DynamicConfig.localSocks5Port}",
            "--tunmtu", "1500",
            "--sock-path", fdPath,
            "--dnsgw", "${DynamicConfig.localDnsAddress}:${DynamicConfig.localDnsPort}",
            "--enable-udprelay",
            "--loglevel", "warning"
        )
        // The key matches closeProcess in close().
        processPool.start("libbcde.so", cmd, vpnService)
        sendJob = GlobalScope.launch(Dispatchers.IO) {
            if (!sendFd(tunfd.fileDescriptor, fdPath)) onFail()
        }
    }

    /**
     * Connects to tun2socks' socket and sends the descriptor with one byte, retrying with a
     * growing pause while tun2socks is still starting.
     */
    private suspend fun sendFd(fd: FileDescriptor, path: String): Boolean {
        var tries = 0
        while (true) try {
            // Waits 50, 100, 200, 400, 800, 1600 and 3200 ms: seven tries over 6,350 ms at most.
            delay(50L shl tries)
            LocalSocket().use { socket ->
                socket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                socket.setFileDescriptorsForSend(arrayOf(fd))
                // The descriptor travels as ancillary data, which needs at least one byte of
                // ordinary data.
                socket.outputStream.write(42)
            }
            return true
        } catch (e: IOException) {
            NoLog.e("tun2socks") { "send tun fd failed: ${e.message}" }
            // After the seventh failure, onFail runs.
            if (tries > 5) return false
            tries += 1
        }
    }

    fun close(scope: CoroutineScope) {
        // Kills tun2socks first, then stops any send attempt still retrying.
        processPool.closeProcess("libbcde.so")
        val job = sendJob
        scope.launch { job?.cancelAndJoin() }
    }
}
