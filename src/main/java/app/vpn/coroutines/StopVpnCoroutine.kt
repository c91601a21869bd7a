/*
 * Shuts down every running component of the service in a fixed order, then closes the tunnel
 * descriptor, stops the service, and either removes the foreground notification or shows the
 * persistent one.
 */
package app.vpn.coroutines

import android.app.NotificationManager
import android.content.Context
import com.miderex.core.BaseVpnService
import com.miderex.core.StopCleanup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StopVpnCoroutine(
    private val outerService: StopCleanup
) {
    suspend fun run(scope: CoroutineScope) {
        val service = outerService.service
        withContext(Dispatchers.IO) {
            // The DNS guard closes within the IO context's own scope, not the caller's.
            service.dnsGuard?.close(this)
        }
        service.tun2socksServer?.close(scope)
        service.dnsServer?.close(scope)
        // The process pool closes on a fresh scope built from bgDispatchers.
        service.processPool?.close(CoroutineScope(service.bgDispatchers))
        service.protectWorker?.close(scope)
        service.trafficMonitor?.close(scope)
        service.aclDispatcher?.close(scope)
        service.tcpServer?.close()
        service.usTcpServer?.close()
        withContext(Dispatchers.IO) {
            service.tunfd?.close()
            service.tunfd = null
        }
        service.stopSelf()

        service.closeResource()
        // Show the AllTime notification if needed
        if (!service.hasShownAllTimeNotification) {
            service.stopForeground(true)
            val nm =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(BaseVpnService.ONGOING_NOTIFICATION_ID)
        } else {
            // GlobalScope lets this launch outlive the caller's scope after the service has
            // stopped.
            GlobalScope.launch(service.notificationDispatchers) {
                service.showAllTimeNotification(service.mConfigureIntent)
            }
        }
        // Resets oneShot so a later start begins clean.
        service.oneShot = false
    }

}
