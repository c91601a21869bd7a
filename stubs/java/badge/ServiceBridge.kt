// Stand-in for the maker's launcher-badge bridge (badge): the count shown on the launcher icon, kept here since
// no launcher takes it under Robolectric.
package badge

import android.content.Context

object ServiceBridge {
    var badgeCount = 0
        private set

    @JvmStatic
    fun applyBadgeCount(context: Context, count: Int) {
        badgeCount = count
    }

    @JvmStatic
    fun removeBadgeCount(context: Context) {
        badgeCount = 0
    }
}
