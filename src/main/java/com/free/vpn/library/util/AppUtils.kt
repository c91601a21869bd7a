package com.free.vpn.library.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** What the package manager knows of another installed app. */
object AppUtils {
    @JvmStatic
    fun isInstalled(context: Context, packageName: String): Boolean = versionCode(context, packageName) >= 0

    /** The app's version code, or -1 when it is not installed. */
    @JvmStatic
    fun versionCode(context: Context, packageName: String): Long = try {
        val info = context.packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists only from API 28 (P). Earlier releases read the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }
}
