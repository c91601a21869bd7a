package app.connect.dialog

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import com.free.fast.swift.vpn.status.R

/** Tells that the speed-up finished; [onClose] runs when it is closed. */
class SpeedUpFinishDialog(context: Context, private val onClose: () -> Unit) :
    AppCompatDialog(context, R.style.ConnectDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_speed_up_finish)
        // Set after setContentView, so the dialog spans the screen width and takes only the height
        // it needs.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<android.view.View>(R.id.btnOk)?.setOnClickListener { dismiss() }
        // Runs onClose on every dismissal, not only the one from the OK button.
        setOnDismissListener { onClose() }
    }
}
