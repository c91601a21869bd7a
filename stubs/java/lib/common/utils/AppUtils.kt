// Stand-in for the maker's app utilities (lib.common.utils): installed apps as the package manager reports them.
package lib.common.utils

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {
    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrEmpty()) return false
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun isGooglePlayInstalled(context: Context) = isAppInstalled(context, "com.android.vending")

    @JvmStatic
    fun launchApp(context: Context, packageName: String?) {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName ?: return) ?: return
        context.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
