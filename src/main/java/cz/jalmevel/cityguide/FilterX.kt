package cz.jalmevel.cityguide

import kotlin.random.Random

data class FilterX(
	val text: String,
	val valueLowerCase: String,
	val icon: Icon?,
	val type: FilterType,
	/** Level defines order when rendering (1st, 2nd, 3rd) and some other logic */
	val level: FilterLevel,
	val children: MutableList<FilterX> = mutableListOf(),
	var selected: Boolean = false,
	var hidden: Boolean = false
) {
	/**
	 * The random suffix keeps ids distinct for equal level and value. It is declared in the body,
	 * so equals ignores it.
	 */
	val widgetId = "${level.order}_${valueLowerCase}_${Random.nextInt()}"
}
