package app.connect.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.free.fast.swift.vpn.status.R

/**
 * 转盘引导: dims the screen and marks the wheel button at pos (its place on screen); a tap
 * anywhere closes the guide and runs listener.
 */
class TurntableGuideDialog(context: Context, private val pos: IntArray, private val listener: () -> Unit) :
    Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_turntable_guide)
        // pos must hold at least two values, x then y, or the indexing throws. The mark's parent
        // must be a FrameLayout, or the cast throws.
        val mark = findViewById<View>(R.id.guide_wheel)
        (mark.layoutParams as FrameLayout.LayoutParams).setMargins(pos[0], pos[1], 0, 0)
        findViewById<View>(R.id.guide_layout).setOnClickListener {
            // dismiss runs before listener, so the guide is already closed when listener starts.
            dismiss()
            listener()
        }
    }
}
