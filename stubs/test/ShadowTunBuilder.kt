// Stand-in for the device's tun interface under Robolectric: VpnService.Builder.establish() has no
// tun to open there, so it returns a real descriptor (on a temporary file) for the tunnel. The
// builder's String address forms parse with a hidden Android method the JVM lacks, so they hand on
// to the InetAddress forms. A disallowed app is checked with the app's package manager, as the device
// checks it with the system's, and kept with the last builder established for tests to read.
package com.miderex.core

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    val disallowed = ArrayList<String>()

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed.add(packageName)
        return builder
    }

    /**
     * Never returns null, unlike Android, which returns null when the app is not prepared or its
     * permission was revoked.
     */
    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE
    ).also { last = this }

    companion object {
        var last: ShadowTunBuilder? = null
    }
}
