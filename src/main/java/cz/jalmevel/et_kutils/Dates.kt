/*
 * Day-level date comparisons and a few date helpers. Every comparison reduces both dates to a day
 * key in the default calendar and time zone, so the time of day never affects the result.
 */
package cz.jalmevel.et_kutils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Porovnání dat po dnech.
 */
object DateUtils {

    /**
     * The key is year times 1000 plus the day of year. The day never exceeds 366, so the last day
     * of a year stays below the first day of the next, whose key is 1000 higher.
     */
    private fun dayKey(date: Date): Int = Calendar.getInstance().run {
        time = date
        get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
    }

    fun isBefore(date: Date, other: Date): Boolean = dayKey(date) < dayKey(other)

    fun isSame(date: Date, other: Date): Boolean = dayKey(date) == dayKey(other)

    fun isAfter(date: Date, other: Date): Boolean = dayKey(date) > dayKey(other)

    /**
     * Dnes nebo později.
     */
    fun isSameOrAfter(date: Date): Boolean = dayKey(date) >= dayKey(Date())

    fun isTommorow(date: Date): Boolean = isSame(date, Date().addXdays(1))

    /**
     * Čas 0:00 nebo 23:59.
     */
    fun isStartOrEndOfDay(date: Date): Boolean = Calendar.getInstance().run {
        time = date
        val min = get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
        // Counts minutes since midnight: 0 is 0:00 and 1439 is 23:59. Seconds are ignored.
        min == 0 || min == 23 * 60 + 59
    }
}

object FormatterUtils {
    val FMT_DD_MM_YYYY: DateFormat = SimpleDateFormat("dd.MM.yyyy", Locale("cs", "CZ"))
}

fun Date.addXdays(days: Int): Date = Calendar.getInstance().run {
    time = this@addXdays
    add(Calendar.DAY_OF_YEAR, days)
    time
}

/**
 * Datum z textu, null když neodpovídá [format].
 */
fun String.toDate(format: DateFormat): Date? = try {
    // A text that does not match the format returns null. parse reads from the start and may leave
    // trailing text unread.
    format.parse(this)
} catch (e: ParseException) {
    null
}
