// Stand-in for the maker's time extensions library (not in the tree): whether a time in
// milliseconds falls on today's local date.
package app.kit.base.ext.time

import java.util.Calendar

fun Long.isToday(): Boolean {
    val then = Calendar.getInstance().apply { timeInMillis = this@isToday }
    val now = Calendar.getInstance()
    return then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
}
