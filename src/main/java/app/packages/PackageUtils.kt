/*
 * Keeps the app lists the launcher shows: installed apps, a recent-apps history and a short
 * recommendation list. Recent apps are stored as a JSON array string in AppPref.recentAppList and
 * always rewritten whole through setRecentApps. loadPackageInfos puts operation-config entries
 * first, then scans installed packages. It uses the package.txt cache to decide which packages
 * skip the launch-intent check, and it rewrites that cache afterwards. recommendList combines
 * operation-config entries, recent apps, browser packages and other installed apps, returning the
 * first five through safeSubList.
 */
package app.packages

import android.content.Context
import android.graphics.drawable.Drawable
import app.log2.Logger
import app.common.safeSubList
import app.log.AppPref
import app.log2.VpnManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object PackageUtils : Logger {
    override val TAG = "package-utils"

    /**
     * matchApps walks this list in order, so browsers that come earlier here also come earlier in
     * the recommendations.
     */
    val BROWSER_PACKAGES = listOf(
        "com.android.chrome",
        "com.UCMobile.intl",
        "com.ucturbo",
        "org.mozilla.firefox",
        "com.opera.browser",
        "com.nemo.vidmate",
        "com.microsoft.emmx",
    )

    class AppInfo(
        val type: Int = 1,
        val name: String,
        val packageName: String,
        version: String,
        versionCode: Int,
        val icon: Drawable?,
        val extra: AppDescriptor? = null,
    )

    class AppDescriptor(
        val icon: String,
        val name: String,
        val deepLink: String?,
        val playStoreLink: String?,
        val apkUrl: String?,
        val packageName: String?,
    )

    /**
     * Any parse failure of the stored string is logged and yields an empty list, so callers never
     * see an exception.
     */
    suspend fun getRecentApps(): List<String> = withContext(Dispatchers.IO) {
        val apps = AppPref.recentAppList
        try {
            val json = JSONArray(apps)
            (0 until json.length()).map { json.getString(it) }
        } catch (e: Throwable) {
            logError(e)
            emptyList()
        }
    }

    /**
     * Moves the app to the front without duplicating it. For example, ["a","b","c"] plus "b" gives
     * ["b","a","c"]. Empty names are then dropped and the list is cut with safeSubList(0, 20)
     * before it is saved.
     */
    suspend fun addRecentApp(app: String) = withContext(Dispatchers.IO) {
        val origin = getRecentApps().toMutableList()
        if (origin.contains(app)) {
            origin.remove(app)
        }
        origin.add(0, app)
        setRecentApps(origin.filter { it.isNotEmpty() }.safeSubList(0, 20))
    }

    suspend fun setRecentApps(apps: List<String>) = withContext(Dispatchers.IO) {
        logInfo("set recent : ${apps.size}")
        val arr = JSONArray().apply {
            for (app in apps) {
                try {
                    put(app)
                } catch (e: Throwable) {}
            }
        }
        AppPref.recentAppList = arr.toString()
    }

    suspend fun loadAppListOperationList(): List<AppInfo> = withContext(Dispatchers.IO) {
        val result = AppRecommendManager.INSTANCE.parseAppRecommendList(OperationConfig.INSTANCE.appListJsonStr!!)
        result.safeSubList(0, 5)
    }

    suspend fun loadRecommendOperationList(): List<AppInfo> = withContext(Dispatchers.IO) {
        val result = AppRecommendManager.INSTANCE.parseAppRecommendList(OperationConfig.INSTANCE.recommendJsonStr!!)
        result.safeSubList(0, 5)
    }

    /**
     * Results come back in this order: operation-config apps, then installed apps in
     * getInstalledPackages order. No duplicate check is made between the two groups.
     */
    suspend fun loadPackageInfos(context: Context): List<AppInfo> =
        withContext(Dispatchers.IO) {
            logInfo("loadPackageInfos start")
            val vpnApps = mutableListOf<String>()
            val packageManager = context.packageManager
            val packageInfoList = packageManager.getInstalledPackages(0)
            val packages = ArrayList<AppInfo>()
            packages.addAll(loadAppListOperationList())
            // A missing or unreadable cache counts as empty, so every installed package must pass
            // the launch-intent check.
            val localPackages =
                (try { readPackageFile(context) } catch (e: Throwable) {
                    logError(e)
                    emptyList()
                } ).toSet()
            logDebug("loadPackageInfos cache: ${localPackages.size}")
            for (packageInfo in packageInfoList) {
                val packageName = packageInfo.packageName ?: continue
                val appName = packageInfo.applicationInfo!!.loadLabel(packageManager).toString()
                // Matching is case-insensitive on both the package name and the label. These
                // packages go to VpnManager.setSplitTunnelApps, whether or not they are added to
                // the list.
                if (packageName.contains("torr", true) || appName.contains("torr", true)) {
                    vpnApps.add(packageName)
                }
                // Packages already listed in package.txt skip both checks below and are added even
                // without a launch intent.
                if (packageName !in localPackages) {
                    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                    if (launchIntent == null) {
                        continue
                    }
                    if (packageInfo.packageName == "com.free.fast.swift.vpn.status") {
                        continue
                    }
                    logInfo("add: " + packageInfo.packageName)

                }
                val appInfo = AppInfo(
                    name = appName,
                    packageName = packageInfo.packageName ?: "",
                    version = packageInfo.versionName ?: "",
                    versionCode = packageInfo.versionCode,
                    icon = packageInfo.applicationInfo!!.loadIcon(packageManager),
                )
                if (appInfo.packageName.isEmpty()) continue
                packages.add(appInfo)
            }
            VpnManager.setSplitTunnelApps(ArrayList(vpnApps))
            logDebug("find app: ${packages.size}")
            try {
                // The cache also receives the operation-config package names, so those names count
                // as known on the next call.
                writePackageFile(context, packages.map { it.packageName })
            } catch (e: Throwable) {
                logError(e)
            }
            logInfo("save packages")

            packages
        }

    suspend fun recommendList(appList: List<AppInfo>): List<AppInfo> =
        withContext(Dispatchers.IO) {
            val configApps = loadRecommendOperationList()
            // With five or more config entries, recent apps and installed apps are never
            // consulted.
            if (configApps.size >= 5) return@withContext configApps.safeSubList(0, 5)
            val noProxyApps = AppPref.noProxyAppSet
            val noneVPNApps = appList.filter { it.packageName !in noProxyApps }
            val recentApps = getRecentApps()

            // Recent apps are matched against the full appList, not noneVPNApps, so apps in
            // noProxyAppSet can still appear here.
            val resApps = matchApps(recentApps, appList)
            val noneRecentApps = noneVPNApps.filter { it.packageName !in recentApps }

            logInfo("recent app: ${resApps.size}")
            val result = ArrayList<AppInfo>()
            result.addAll(configApps)
            result.addAll(resApps.safeSubList(0, 5))
            // For example, two config entries and three matched recent apps fill all five slots,
            // so browsers are skipped.
            if (result.size >= 5) return@withContext result.safeSubList(0, 5)

            val recommendApps = matchApps(BROWSER_PACKAGES, noneRecentApps)
            logInfo("recommend app: ${recommendApps.size}")
            result.addAll(recommendApps)
            // Only type 1 entries not already chosen as browsers fill the remaining slots. For
            // example, with config 1, recent 1 and browsers 2, one slot is left.
            result.addAll(noneRecentApps.filter { it.type == 1 && it !in recommendApps }.safeSubList(0, 5))
            return@withContext result.safeSubList(0, 5)
        }

    /**
     * The result follows the order of apps. A name with no match is skipped, and a repeated name
     * adds the same AppInfo again.
     */
    fun matchApps(apps: List<String>, match: List<AppInfo>): List<AppInfo> {
        val result = mutableListOf<AppInfo>()
        for (app in apps) {
            val reApp = match.firstOrNull { app == it.packageName } ?: continue
            result.add(reApp)
        }
        return result
    }

    fun readPackageFile(context: Context): List<String> {
        val file = File(context.filesDir, "package.txt")
        if (!file.exists()) return emptyList()
        // Lines are trimmed and blank lines dropped, which matches the newline-terminated format
        // that writePackageFile writes.
        return file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun writePackageFile(context: Context, packages: List<String>) {
        val file = File(context.filesDir, "package.txt")
        // one package name per line, each followed by a newline
        file.writeText(buildString {
            for (packageName in packages) {
                append(packageName)
                append('\n')
            }
        })
    }

    /**
     * Returns true only when a launch intent exists and startActivity does not throw. Errors are
     * logged, not rethrown.
     */
    fun startApp(context: Context, packageName: String): Boolean {
        logInfo("start app: " + packageName)
        context.packageManager?.getLaunchIntentForPackage(packageName)
            ?.let { intent ->
                try {
                    context.startActivity(intent)
                    return true
                } catch (e: Throwable) {
                    log("start app error",  e)
                }
            }
        return false
    }
}
