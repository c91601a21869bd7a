// Stand-in for the maker's in-app update library: asks the update service (api.backend.example, or the
// stand-in server through vpn.localServer) for the newest version and offers it in the app's UpdateDialog.
package sdk.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.fragment.app.FragmentActivity
import app.config2.ApiUrls
import app.feedback.UpdateRequest
import app.net.BaseUrlInterceptor
import app.net.ProtectedDns
import com.free.vpn.norderel.VpnApplication
import com.free.vpn.norderel.main.dialog.UpdateDialog
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object UpdateChecker {
    private const val UPDATE_URL = "https://api.backend.example/api/app/update"
    private const val REFRESH_MS = 10 * 60 * 1000L

    /** The service's answer. */
    class UpdateInfo(
        val version_code: Long = 0, val title: String? = null, val description: String? = null,
        val banner: String? = null, val download_url: String? = null
    )

    private val updater = Updater()
    private val executor = Executors.newSingleThreadExecutor()
    private val client by lazy {
        OkHttpClient.Builder().dns(ProtectedDns()).addInterceptor(BaseUrlInterceptor(ApiUrls.INSTANCE.baseUrl)).build()
    }
    @Volatile private var info: UpdateInfo? = null
    @Volatile private var fetchedAt = 0L

    @JvmStatic
    fun getUpdater(): Updater = updater

    /** Whether the service offers a newer version than the installed one (asked at most every 10 minutes). */
    @JvmStatic
    fun isUpdateAvailable(context: Context): Boolean {
        refresh(context)
        val latest = info ?: return false
        return latest.version_code > versionCode(context)
    }

    /** Opens the newest version's download, or its store page where the service names none. */
    @JvmStatic
    fun startUpdate(context: Context) {
        val url = info?.download_url ?: "market://details?id=${context.packageName}"
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Offers the newest version on the activity on top; the request's callback runs once that is closed. */
    @JvmStatic
    fun check(request: UpdateRequest?) {
        val activity = VpnApplication.getInstance().getTopActivity() as? FragmentActivity
        val latest = info
        if (activity == null || latest == null || !isUpdateAvailable(activity)) {
            request?.callback?.invoke()
            return
        }
        UpdateDialog()
            .setTitle(latest.title ?: "")
            .setDescription(latest.description ?: "")
            .setBanner(latest.banner)
            .setUpgradeClickCallback { startUpdate(activity); true }
            .setDismissCallback { request?.callback?.invoke() }
            .show(activity.supportFragmentManager, "update")
    }

    private fun refresh(context: Context) {
        if (System.currentTimeMillis() - fetchedAt < REFRESH_MS) return
        val url = "$UPDATE_URL?pkg=${context.packageName}&version_code=${versionCode(context)}"
        try {
            info = executor.submit<UpdateInfo?> {
                client.newCall(Request.Builder().url(url).build()).execute().use {
                    if (it.isSuccessful) Gson().fromJson(it.body!!.string(), UpdateInfo::class.java) else null
                }
            }.get(5, TimeUnit.SECONDS)
            fetchedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            // unanswered: asked again next time
        }
    }

    @Suppress("DEPRECATION")
    private fun versionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }
}
