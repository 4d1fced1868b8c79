package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.et_kutils.DateUtils

object ItemUtils {
    /**
     * The dates that have not passed yet (end in the future, or no end and a start today or
     * later), sorted by start.
     */
    fun getRelevantDates(dates: List<Date>): List<Date> {
        val now = java.util.Date()
        return dates.filter { d ->
            d.endDate?.after(now) ?: (d.startDate?.let { DateUtils.isSameOrAfter(it) } ?: false)
        }.sortedBy { it.startDate }
    }
}

/** Orders items by their first relevant start, else their earliest start; items without any go last. */
object DatesComparator : Comparator<ItemFull> {
    private val last = java.util.Date(Long.MAX_VALUE)

    private fun ItemFull.key() =
        ItemUtils.getRelevantDates(dates).firstNotNullOfOrNull { it.startDate }
            ?: dates.mapNotNull { it.startDate }.minOrNull() ?: last

    override fun compare(a: ItemFull, b: ItemFull): Int = a.key().compareTo(b.key())
}
