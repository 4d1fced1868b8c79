/*
 * Drops hidden items and items whose every date has passed, with the same two filters, for a plain
 * item list, for the sections a LiveData holds and for a section list. The section forms overwrite
 * each section's items in place rather than emitting anything, so observers only see the change
 * when they next read the sections.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.et_kutils.DateUtils

/**
 * Only hidden == true is dropped, so items with null hidden are kept.
 */
fun List<ItemFull>.ignoreHiddenAndPassed() = filterNot { it.hidden == true }.filter { isNotPassed(it.dates) }

/**
 * Rewrites the items of the sections currently held without setting a new value. Does nothing
 * while value is null.
 */
fun LiveData<List<SectionFull>>.ignoreHiddenAndPassed() = apply {
    value?.forEach {
        // Hidden items go first, then items none of whose dates is still running. A date with only
        // a start counts as running while DateUtils.isSameOrAfter holds for that start.
        it.items = it.items.filterNot { it.hidden == true }.filter { isNotPassed(it.dates) }
    }
}
/**
 * Replaces each section's items in place and returns the same list.
 */
fun List<SectionFull>.sectionignoreHiddenAndPassed() = apply {
    forEach {
        it.items = it.items.filterNot { it.hidden == true }.filter { isNotPassed(it.dates) }
    }
}

/** True when there are no dates or at least one of them has not passed yet. */
fun isNotPassed(dates: List<Date>) =
    if (dates.isEmpty()) true
    else dates.any {
        (it.endDate?.after(java.util.Date()) ?: false || (it.endDate == null && it.startDate != null && DateUtils.isSameOrAfter(it.startDate!!)))
    }
