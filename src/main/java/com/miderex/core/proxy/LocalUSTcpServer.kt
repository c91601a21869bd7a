/*
 * Builds the same ss-local command as LocalTcpServer, with the same protect, analyse, ACL and
 * plugin arguments. It binds to DynamicConfig's US SOCKS5 address and port instead and registers
 * under the pool key "libabcd.so2", so both processes can run side by side. It writes no ACL log
 * line. close is empty, so the process stays under processPool after close.
 */
package com.miderex.core.proxy

import android.content.Context

import com.miderex.core.acl.Acl
import com.miderex.core.guard.GuardedProcessPool
import com.miderex.core.model.DynamicConfig
import com.miderex.core.model.Proxy

import java.io.File

class LocalUSTcpServer(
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
            DynamicConfig.localUSSocks5Address,
            "-l",
            "${DynamicConfig.localUSSocks5Port}",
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


        if (proxy.obfs) {
            list.add("--plugin")
            list.add(File(context.applicationInfo.nativeLibraryDir, "libff.so").absolutePath)
            list.add("--plugin-opts")
            list.add(proxy.obfsParam)
        }
        // Independent of the obfs block, so a proxy with both flags set gets both plugin pairs.
        if (proxy.v2ray) {
            list.add("--plugin")
            list.add(File(context.applicationInfo.nativeLibraryDir, "libvv.so").absolutePath)
            list.add("--plugin-opts")
            list.add(
                proxy.v2rayParam
            )
        }
        list.add("--acl")
        list.add(Acl.getFile(Acl.CURRENT, context).absolutePath)
        // The key must differ from LocalTcpServer's "libabcd.so" so that the two entries stay
        // apart in the shared pool.
        processPool.start("libabcd.so2", list, context)
    }


    override fun close() {
    }
}
