// Stand-in for the maker's UI utility library (not in the tree): dp to pixels.
package base.common.app.ui.util

import android.content.Context

object ServerCache {
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
