/*
 * Rebuilds the VPN like a settings change but also closes the DNS server, so tunnel, tun2socks,
 * DNS and the pooled process all restart before awaiting a new descriptor.
 */
package app.vpn.coroutines

import android.os.ParcelFileDescriptor
import com.miderex.core.StartServersRunnable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestartVpnCoroutine(
    private val outerService: StartServersRunnable,
    private val descriptorHolder: Ref.ObjectRef<ParcelFileDescriptor?>
) {
    suspend fun run(scope: CoroutineScope) {
        val service = outerService.service
        withContext(Dispatchers.IO) {
            service.tunfd?.close()
            // Nulling tunfd right after closing keeps later code from reusing a closed descriptor.
            service.tunfd = null
        }
        service.tun2socksServer?.close(scope)
        service.dnsServer?.close(scope)
        service.processPool?.closeProcess("libbcde.so")
        descriptorHolder.element = service.establishVpn().await()
    }

}
