/*
 * Contract for an item placed on a day timeline: a start, a length and a title.
 */
package cz.jalmevel.et_kutils.timeline

/**
 * Položka rozvrhu [Timeline].
 */
interface TimeLineItem {
    /**
     * Začátek v minutách od půlnoci.
     */
    fun startTimeMin(): Int

    fun durationMin(): Int

    fun title(): String
}
