/*
 * Builds the ss-local command for the main proxy and starts it in the shared process pool under
 * the key "libabcd.so". The process listens on DynamicConfig's local SOCKS5 address and port and
 * gets the analyse and protect paths. It also gets -O and plugin arguments from the proxy's flags,
 * then the current ACL file. close is empty, so the process runs on under processPool after close.
 */
package com.miderex.core.proxy

import android.content.Context

import com.miderex.core.acl.Acl
import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.model.DynamicConfig
import com.miderex.core.model.Proxy
import com.miderex.core.util.NoLog

import java.io.File

class LocalTcpServer(
    private val context: Context,
    private val processPool: GuardedProcessPool,
    private val proxy: Proxy,
) : Startable, Closeable {
    override fun start() {
        val file = File(context.applicationInfo.nativeLibraryDir, "libabcd.so").absolutePath


        var list = mutableListOf(
            file,
            "-p",
            "${proxy.port}",
            "-s",
            proxy.host ?: "",
            "-k",
            proxy.pass ?: "",
            "-m",
            proxy.method ?: "",
            "-b",
            DynamicConfig.localSocks5Address,
            "-l",
            "${DynamicConfig.localSocks5Port}",
            "-t",
            "60",
            "-u",
            "-S",
            DynamicConfig.getAnalysePath(context),
            "--protect_path",
            DynamicConfig.getProtectPath(context),
            "-V",
            "-D",
            "--mtu",
            "1500"
        )

        if (proxy.old) list.add("-O")

        // These are two separate if blocks, so a proxy with both obfs and v2ray set gets two
        // --plugin pairs, unlike the else-if in the QoS command.
        if (proxy.obfs) {
            list.add("--plugin")
            list.add(File(context.applicationInfo.nativeLibraryDir, "libff.so").absolutePath)
            list.add("--plugin-opts")
            // obfsParam is passed as it is, with no fallback for null as host, pass and method
            // have.
            list.add(proxy.obfsParam)
        }
        if (proxy.v2ray) {
            list.add("--plugin")
            list.add(File(context.applicationInfo.nativeLibraryDir, "libvv.so").absolutePath)
            list.add("--plugin-opts")
            list.add(
                proxy.v2rayParam
            )
        }


        list.add("--acl")
        // The ACL path is resolved twice, once for the argument and once for the log line, from
        // the same Acl.CURRENT entry.
        list.add(Acl.getFile(Acl.CURRENT, context).absolutePath)

        NoLog.e("acl") { "acl path is=${Acl.getFile(Acl.CURRENT, context).absolutePath}" }

        // The pool key "libabcd.so" keeps this process apart from LocalUSTcpServer's "libabcd.so2"
        // even though both run the same binary.
        processPool.start("libabcd.so", list, context)
    }


    override fun close() {
    }
}
