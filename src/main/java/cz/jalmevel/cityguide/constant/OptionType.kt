/*
 * Option codes: filter levels take 1 to 3 and sort orders take 10 to 13, so the code alone tells
 * the two kinds apart.
 */
package cz.jalmevel.cityguide.constant

/**
 * Option.type values: filter levels of a FILTER control and sort orders of a SORT control.
 */
enum class OptionType(val value: Int) {
    FIRST_LEVEL_FILTER(1),
    SECOND_LEVEL_FILTER(2),
    THIRD_LEVEL_FILTER(3),
    DATE_SORT(10),
    DATE_SORT_STRAKONICE(11),
    DISTANCE_SORT(12),
    RELEASE_DATE_SORT(13)
}
