// Stand-in for the maker's time helpers (lib.base.time): whether a time falls on the same calendar day as now.
package lib.base.time

import java.util.Calendar

object DateHelper {
    @JvmStatic
    @JvmOverloads
    fun isToday(time: Long, now: Long = System.currentTimeMillis()): Boolean {
        val a = Calendar.getInstance().apply { timeInMillis = time }
        val b = Calendar.getInstance().apply { timeInMillis = now }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
