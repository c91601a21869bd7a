// Stand-in for the Play Store's install-referrer service, which the installreferrer library binds to: no Play
// Store runs under Robolectric. Through the library's own IGetInstallReferrerService.Stub it answers the referrer a
// test gives; install() puts a Play Store new enough for the library on the package manager and has Robolectric
// answer the library's bind with this service.
package app.connection

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class PlayStoreReferrerService(private val referrer: String) : IGetInstallReferrerService.Stub() {
    /** How many times the referrer was asked for. */
    var asked = 0
        private set

    /**
     * Ignores the request and answers only the referrer, unlike the Play Store, which also answers
     * click and install timestamps.
     */
    override fun c(request: Bundle): Bundle {
        asked++
        return Bundle().apply { putString("install_referrer", referrer) }
    }

    fun install(app: Application): PlayStoreReferrerService = apply {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = component.packageName
            longVersionCode = 80837300
        })
        packages.addResolveInfoForIntent(Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className } })
        shadowOf(app).setComponentNameAndServiceForBindService(component, this)
    }
}
