package ad.control.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Calendar-day arithmetic for the ad controls, in the device's time zone. */
class TimeUtil private constructor() {

    /**
     * A new formatter on every call, because SimpleDateFormat is not thread-safe. Locale.US keeps
     * the digits ASCII.
     */
    fun format(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))

    /** Whether [time] falls on today's date. */
    fun isSameDay(time: Long): Boolean = daysBetween(time) == 0

    /** Whole calendar days from the date of [time] to today's date. */
    fun daysBetween(time: Long): Int =
        ((startOfDay(System.currentTimeMillis()) - startOfDay(time)) / DAY_MILLIS).toInt()

    /**
     * Example: a time at 23:00 yesterday gives daysBetween 1, and any time later today gives 0. A
     * future date gives a negative count.
     */
    private fun startOfDay(time: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Offsets by half a day so a daylight-saving day of 23 or 25 hours still counts as one.
        return calendar.timeInMillis + DAY_MILLIS / 2
    }

    companion object {
        /**
         * This is 86,400,000 ms. The L makes it a Long, so the epoch differences are divided in
         * Long arithmetic.
         */
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        val instance = TimeUtil()
    }
}
