/*
 * Defines three filter levels, each carrying its position as "1"–"3".
 */
package cz.jalmevel.cityguide

enum class FilterLevel(val order: String) {
    FIRST("1"),
    SECOND("2"),
    THIRD("3")
}
