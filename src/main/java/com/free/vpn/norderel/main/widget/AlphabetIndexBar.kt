package com.free.vpn.norderel.main.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Vertical A-Z index (with '#' last) beside a list: touching or sliding over a letter hands that
 * letter to the listener given to setOnTagSelect.
 */
class AlphabetIndexBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val tags = ('A'..'Z').map { it.toString() } + "#"

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }

    private var selectedIndex = -1

    private var onTagSelect: ((String) -> Unit)? = null

    fun setOnTagSelect(listener: (String) -> Unit) {
        onTagSelect = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val itemHeight = height.toFloat() / tags.size
        tags.forEachIndexed { index, tag ->
            paint.color = if (index == selectedIndex) Color.parseColor("#2F80ED") else Color.DKGRAY
            // The baseline sits half a row plus half the text size below the row top; e.g. 20 px
            // rows and 11 px text put row 0 at 15.5.
            canvas.drawText(tag, width / 2f, itemHeight * index + (itemHeight + paint.textSize) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Touches outside the bar clamp to 'A' or '#'; e.g. y 270 on a 540 px bar gives
                // 13.5, so 'N'.
                val index = (event.y / height * tags.size).toInt().coerceIn(0, tags.size - 1)
                if (index != selectedIndex) {
                    selectedIndex = index
                    onTagSelect?.invoke(tags[index])
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                selectedIndex = -1
                invalidate()
            }
        }
        // Always consumes the event, so the bar keeps getting the move and up events of the
        // gesture.
        return true
    }
}
