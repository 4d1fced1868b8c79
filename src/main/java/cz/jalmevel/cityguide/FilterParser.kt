/*
 * Builds a three-level filter tree from a flat option list. parse orders options by sortIndex and
 * converts each one with toFilterX. It then hangs second-level filters under the latest
 * first-level filter and third-level filters under the latest second-level filter. Each new
 * first-level option closes the previous root, and the last open root is added after the loop.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.preparator.Option

object FilterParser {

	private fun toFilterX(
		option: Option,
	): FilterX {
		// A blank name falls back to the option value, so an option with only a value still gets
		// display text.
		val name = if (option.name.isNullOrBlank()) {
			option.value ?: FilterHelper.err("?", "No option name and value")
		} else {
			option.name!!
		}

		// option value is required
		val valueLowerCase = option.value?.toLowerCase(LOCALE) ?: FilterHelper.err("?", "No option value")

		val icon = option.iconUrl?.let { Icon(it) }

		val filterType = when {
			// Only the predicate "and", in any case, gives AND; null or any other text gives OR.
			option.iosPredicate?.toLowerCase(LOCALE) == "and" -> FilterType.AND
			else -> FilterType.OR
		}

		val orderLevel = when (option.type) {
			OptionType.FIRST_LEVEL_FILTER.value -> FilterLevel.FIRST
			OptionType.SECOND_LEVEL_FILTER.value -> FilterLevel.SECOND
			OptionType.THIRD_LEVEL_FILTER.value -> FilterLevel.THIRD

			else -> FilterHelper.err(FilterLevel.THIRD, "Invalid OptionType")
		}

		return FilterX(
			name,
			valueLowerCase,
			icon,
			filterType,
			orderLevel
		)
	}

	/**
	 * Parse list of options assuming there might be multiple top level options.
	 * Returns list of top level filters.
	 */
	fun parse(options: List<Option>): List<FilterX> {
		val allRoots = mutableListOf<FilterX>()

		var levelTop: FilterX? = null
		var levelMiddle: FilterX? = null

		for (option in options.sortedBy { it.sortIndex }) {
			when (option.type) {
				OptionType.FIRST_LEVEL_FILTER.value -> {
					levelTop?.let { allRoots.add(it) }
					levelTop =
						toFilterX(option)
				}
				OptionType.SECOND_LEVEL_FILTER.value -> {
					levelMiddle =
						toFilterX(option)
					// Before any first-level option, this filter is attached to nothing, so it and
					// its third-level children are left out of the result.
					levelTop?.children?.add(levelMiddle)
				}
				OptionType.THIRD_LEVEL_FILTER.value -> {
					val levelBottom =
						toFilterX(option)
					levelMiddle?.children?.add(levelBottom)
				}
			}
		}

		levelTop?.let {
			if (!allRoots.contains(levelTop)) {
				allRoots.add(levelTop)
			}
		}

		return allRoots
	}
}
