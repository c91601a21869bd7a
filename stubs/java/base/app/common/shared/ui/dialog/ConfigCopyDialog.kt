// Stand-in for the maker's common UI library (not in the tree): shows the remote config values
// and copies them to the clipboard.
package base.app.common.shared.ui.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.appcompat.app.AlertDialog
import base.feature.service.config.RemoteConfig

class ConfigCopyDialog(private val context: Context) {
    fun show() {
        val text = RemoteConfig.getConfigMap().entries.joinToString("\n") { "${it.key}=${it.value}" }
        AlertDialog.Builder(context)
            .setTitle("Config")
            .setMessage(text)
            .setPositiveButton("Copy") { _, _ ->
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("config", text))
            }
            .show()
    }
}
