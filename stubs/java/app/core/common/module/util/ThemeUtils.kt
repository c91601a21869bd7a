// Stand-in for the maker's UI utility library (not in the tree): whether the system is in dark
// mode, from the configuration's night mask.
package app.core.common.module.util

import android.content.Context
import android.content.res.Configuration

object ThemeUtils {
    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
