/*
 * Closes the current tunnel descriptor on the IO dispatcher, then the tun2socks server and the
 * pooled process, and finally awaits a newly established VPN, storing its descriptor in the shared
 * holder for the caller.
 */
package app.vpn.coroutines

import android.os.ParcelFileDescriptor
import com.miderex.core.StartTunnelAction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChangeVpnSettingsCoroutine(
    private val outerService: StartTunnelAction,
    private val descriptorHolder: Ref.ObjectRef<ParcelFileDescriptor?>
) {
    suspend fun run(scope: CoroutineScope) {
        val service = outerService.service
        withContext(Dispatchers.IO) {
            service.tunfd?.close()
            service.tunfd = null
        }
        service.tun2socksServer?.close(scope)
        service.processPool?.closeProcess("libbcde.so")
        // Suspends until establishVpn's deferred completes, replacing whatever descriptor the
        // holder held.
        descriptorHolder.element = service.establishVpn().await()
    }

}
