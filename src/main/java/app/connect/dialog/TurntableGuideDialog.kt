package app.connect.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialog
import com.free.fast.swift.vpn.status.R

/**
 * Points at the lucky-wheel button, whose on-screen position is [pos] (x, y); [listener] runs
 * when the user goes to the wheel.
 */
class TurntableGuideDialog(context: Context, private val pos: IntArray, private val listener: () -> Unit) :
    AppCompatDialog(context, R.style.ora_APKTOOL_DUPLICATENAME_0x7f0e018b) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_turntable_guide)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.TOP or Gravity.START)
            attributes = attributes.apply {
                x = pos.getOrElse(0) { 0 }
                y = pos.getOrElse(1) { 0 }
            }
        }
        findViewById<android.view.View>(R.id.btnOk)?.setOnClickListener {
            dismiss()
            listener()
        }
    }
}
