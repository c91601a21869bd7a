// Stand-in for Android's unix-domain LocalSocket under Robolectric, for sending descriptors (the
// tun descriptor to tun2socks): the JVM cannot pass descriptors over a unix socket, so each write
// hands the bytes and the descriptors set for sending to a python3 helper, which connects to the
// socket's path and sends them with SCM_RIGHTS (opening each descriptor through /proc). A write
// fails with an IOException when nothing listens there, as on a device.
package com.miderex.core

import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.io.IOException
import java.io.OutputStream

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var path: String? = null
    private var descriptors: Array<FileDescriptor>? = null

    /**
     * Only records the path, unlike Android, which connects here and throws when nothing listens.
     */
    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) {
        path = endpoint.name
    }

    @Implementation
    protected fun setFileDescriptorsForSend(fds: Array<FileDescriptor>?) {
        descriptors = fds
    }

    @Implementation
    protected fun getOutputStream(): OutputStream = object : OutputStream() {
        // Every byte goes through its own new connection, unlike Android's single stream per
        // socket.
        override fun write(b: Int) = send(byteArrayOf(b.toByte()))
    }

    @Implementation
    protected fun close() {
    }

    private fun send(data: ByteArray) {
        val field = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        val fds = descriptors.orEmpty().map { "/proc/${ProcessHandle.current().pid()}/fd/${field.getInt(it)}" }
        val script = """
import array, os, socket, sys
s = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
os.chdir(os.path.dirname(sys.argv[1]))
s.connect(os.path.basename(sys.argv[1]))
fds = array.array("i", [os.open(p, os.O_RDWR) for p in sys.argv[3:]])
s.sendmsg([bytes.fromhex(sys.argv[2])], [(socket.SOL_SOCKET, socket.SCM_RIGHTS, fds)] if fds else [])
"""
        val process = ProcessBuilder(listOf("python3", "-c", script, path ?: throw IOException("not connected"),
            data.joinToString("") { "%02x".format(it) }) + fds).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        if (process.waitFor() != 0) throw IOException(output.lines().lastOrNull { it.isNotBlank() })
    }
}
