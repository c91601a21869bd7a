package app.log

import android.content.Context
import app.analytics.events.GenericEventLogger
import com.google.gson.Gson
import com.miderex.core.util.Utils.md5
import com.norderel.feature.activation.publish.entity.DidEntity
import common.env.CommonEnv
import java.util.UUID

/**
 * The install's activation: [prepare] makes the device id once and keeps it; [startAppActivation] reports the
 * activation of this install once, with that id.
 */
object AppActivation {
    private val prefs by lazy { CommonEnv.getContext().getSharedPreferences("app_activation", Context.MODE_PRIVATE) }

    var didEntity: DidEntity? = null
        private set

    fun prepare() {
        // An id is made only when none is stored, so the same one is kept across launches until
        // the app data is cleared.
        val stored = prefs.getString("did", null)
        didEntity = if (stored != null) {
            Gson().fromJson(stored, DidEntity::class.java)
        } else {
            val context = CommonEnv.getContext()
            val installTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            // The id is the first 16 characters of an md5 of a random UUID.
            DidEntity(UUID.randomUUID().toString().md5().take(16), System.currentTimeMillis(), "", installTime).also {
                prefs.edit().putString("did", Gson().toJson(it)).apply()
            }
        }
    }

    fun startAppActivation() {
        if (prefs.getBoolean("activated", false)) return
        // prepare must run first. Without a did, nothing is sent or marked, so a later call can
        // still send the event.
        val did = didEntity ?: return
        GenericEventLogger.track("app_activation", "did" to did.did, "install_time" to did.installTime.toString())
        // Marked only after send was called, so the event goes out at most once per install.
        prefs.edit().putBoolean("activated", true).apply()
    }
}
