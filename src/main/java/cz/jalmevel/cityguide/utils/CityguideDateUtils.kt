/*
 * Turns event dates into Czech display strings and builds calendar-insert intents for events. The
 * getFormattedDate overloads for the preparator Date and for MpDates follow the same steps: a
 * start label (a today or tomorrow name, or else the weekday with day and month), then a time part
 * from getTimeString, then an end date when DateUtils.isSame reports the end differs from the
 * start. getTimeString reads hour and minute fields through one file-level calendar that it
 * repositions before each read. The addToCalIntent overloads fill a missing title, text or place
 * with defaults before handing off to IntentUtils.addToCalendar.
 */
package cz.jalmevel.cityguide.utils

import android.content.Intent
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MpDates
import cz.jalmevel.et_kutils.DateUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Czech locale used by every formatter here, so weekday names from fDATE come out in Czech.
 */
internal val localeCz = Locale("cs", "CZ")

/**
 * Shared mutable calendar; getTimeString assigns its time right before reading fields, so each
 * read belongs to the date just set.
 */
private val calendar = GregorianCalendar.getInstance()

class CityguideDateUtils {
    companion object {

        /**
         * Built lazily on first use; fDATE has no year and serves as the start label, while
         * fDATE_NUMBERS gives the full numeric date used for an end on another day.
         */
        private val fDEFAULT by lazy { SimpleDateFormat("d. M. yyyy HH:mm", localeCz) }
        private val fDATE by lazy { SimpleDateFormat("EEEE d. M.", localeCz) }
        private val fDATE_NUMBERS by lazy { SimpleDateFormat("d. M. yyyy", localeCz) }
        private val fTIME_ONLY_H by lazy { SimpleDateFormat("H", localeCz) }
        private val fTIME by lazy { SimpleDateFormat("H:mm", localeCz) }

        /**
         * A null side becomes empty text, so a null end gives the start followed by " - " and
         * nothing after.
         */
        fun getFormattedDateInterval(start: Date?, end: Date?): String {
            return getFormattedDate(start) + " - " + getFormattedDate(end)
        }

        fun getFormattedDate(date: Date?): String {
            return if (date != null) fDEFAULT.format(date) else ""
        }


        /**
         * Only the first date of the list is shown; an empty list gives the unknown-date string.
         */
        fun getFormattedDate(dates: List<cz.jalmevel.cityguide.preparator.Date>): String {
            if (dates.isEmpty()) {
                return appContext.getString(R.string.unknown_date)
            }
            return getFormattedDate(dates.first())
        }

        /**
         * A null date or a missing start gives the unknown-date string. Example, assuming 18:00
         * and 20:00 are not day boundaries for DateUtils.isStartOrEndOfDay: a start tomorrow at
         * 18:00 with an end at 20:00 that DateUtils.isSame treats as the same day gives the
         * tomorrow string, a space, then "18–20" and the hours word.
         */
        fun getFormattedDate(date: cz.jalmevel.cityguide.preparator.Date?): String {
            if (date == null || date.startDate == null)
                return appContext.getString(R.string.unknown_date)
            val st = date.startDate!!

            // A today or tomorrow name takes precedence over the weekday format.
            var dateStart = getNameForNamedDay(st) ?: fDATE.format(st)
            val timePart = getTimeString(st, date.endDate)
            val end = if (date.endDate != null) {
                if (!DateUtils.isSame(st, date.endDate!!))
                    ", " + appContext.getString(R.string.duration_to_STRING_ARG, fDATE_NUMBERS.format(date.endDate)) else ""
            } else {
                ""
            }
            // Adds one separating space unless the label already ends in one; when the time part
            // is empty the result keeps this trailing space before any end text.
            if (dateStart.last() != ' ')
                dateStart += " "
            return dateStart + timePart + end
        }

        /**
         * Same steps as the preparator overload, applied to MpDates.
         */
        fun getFormattedDate(date: MpDates?): String {
            if (date == null || date.startDate == null)
                return appContext.getString(R.string.unknown_date)
            val st = date.startDate!!

            var dateStart = getNameForNamedDay(st) ?: fDATE.format(st)
            val timePart = getTimeString(st, date.endDate)
            val end = if (date.endDate != null) {
                if (!DateUtils.isSame(st, date.endDate!!))
                    ", " + appContext.getString(R.string.duration_to_STRING_ARG, fDATE_NUMBERS.format(date.endDate)) else ""
            } else {
                ""
            }
            if (dateStart.last() != ' ')
                dateStart += " "
            return dateStart + timePart + end
        }

        /**
         * With no end, returns the start as H:mm. Otherwise, whole hours at both ends switch to
         * the hour-only format plus the hours word; for example 9:30 to 11:00 keeps H:mm and gives
         * "9:30–11:00" with no suffix.
         */
        private fun getTimeString(date: Date, date2: Date? = null): String {
            if (date2 == null) {
                calendar.time = date
                return fTIME.format(date)
            }

            calendar.time = date
            val minuteSt = calendar.get(Calendar.MINUTE)
            val hourSt = calendar.get(Calendar.HOUR_OF_DAY)
            calendar.time = date2
            val minuteEnd = calendar.get(Calendar.MINUTE)
            val hourEnd = calendar.get(Calendar.HOUR_OF_DAY)

            val f: SimpleDateFormat
            var end = ""
            // Both minutes must be zero; a single non-zero minute keeps H:mm for both times.
            if (minuteSt == 0 && minuteEnd == 0) {
                f = fTIME_ONLY_H
                end = " " + appContext.getString(R.string.hours)
            } else {
                f = fTIME
            }
            // Checked after the format is chosen: a span whose both ends are day boundaries yields
            // no time, leaving only the date label.
            if (DateUtils.isStartOrEndOfDay(date) && DateUtils.isStartOrEndOfDay(date2)) {
                return ""
            }

            var beg = ""
            var sep = ""
            var endT = ""
            calendar.time = date
            var start = ""
            // Equal hour and minute collapse to a single time instead of a range.
            if (minuteSt == minuteEnd && hourSt == hourEnd) {
                start += f.format(date)
            } else {
                // A start on a day boundary is not printed; the "to" word prefixes the end time
                // instead.
                if (DateUtils.isStartOrEndOfDay(date)) {
                    beg = appContext.getString(R.string.to)
                } else {
                    start += f.format(date)
                    sep = "–"
                }

                calendar.time = date2
                // An end on a day boundary replaces the prefix with "from" and clears the dash,
                // leaving "from" and the start time.
                if (DateUtils.isStartOrEndOfDay(date2)) {
                    beg = appContext.getString(R.string.from)
                    sep = ""
                } else {
                    endT += f.format(date2)
                }
            }

            // Pieces are joined without added spaces, in the order prefix, start, dash, end time,
            // hours word.
            return "$beg$start$sep$endT$end"
        }


        /**
         * Today comes from Android's DateUtils.isToday, tomorrow from the library's
         * DateUtils.isTommorow; null makes callers fall back to the weekday format.
         */
        private fun getNameForNamedDay(date: Date): String? {
            return when {
                android.text.format.DateUtils.isToday(date.time) -> appContext.getString(R.string.today)
                DateUtils.isTommorow(date) -> appContext.getString(R.string.tomorrow)
                else -> null
            }
        }

        /**
         * Returns null when there is no start; a null title becomes the event string, text and
         * place become empty, and the end is passed on even if null.
         */
        fun addToCalIntent(item: ItemFull, date: cz.jalmevel.cityguide.preparator.Date): Intent? {
            if (date.startDate == null)
                return null
            val dateStart = date.startDate!!
            var titulek = item.title
            if (titulek == null)
                titulek = appContext.getString(R.string.event)
            val text = item.text ?: ""
            return IntentUtils.addToCalendar(titulek, dateStart, date.endDate, text, item.place
                    ?: "")
        }

        /**
         * Same as the ItemFull overload, but the place comes from item.location and is empty when
         * either the location or its place is missing.
         */
        fun addToCalIntent(item: MPItem, date: MpDates): Intent? {
            if (date.startDate == null)
                return null
            val dateStart = date.startDate!!
            var titulek = item.title
            if (titulek == null)
                titulek = appContext.getString(R.string.event)
            return IntentUtils.addToCalendar(titulek, dateStart, date.endDate, item.text ?: "", item.location?.place
                    ?: "")
        }


    }
}
