// Stand-in for the maker's shared helper library (not in the tree): screen measures, as far as the
// app's screens use them.
package app.shared.common.feature.helper

import android.content.Context

object ScreenUtils {
    /** The display's width in pixels. */
    @JvmStatic
    fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
