/*
 * Chooses whether filters are ordered by sort index or by name.
 */
package cz.jalmevel.cityguide

enum class FilterSort {
    SORT_INDEX,
    NAME
}
