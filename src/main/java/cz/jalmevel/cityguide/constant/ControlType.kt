/*
 * Integer codes of list controls; fromInt turns a stored code back into a constant.
 */
package cz.jalmevel.cityguide.constant

/**
 * Control.type values: the controls a section list offers.
 */
enum class ControlType(val value: Int) {
    FILTER(1),
    FROM_TO_FILTER(2),
    HEADER_SELECT(3),
    MAP_SWITCH(4),
    SEARCH(5),
    SORT(6),
    SWIPE_TO_DELETE(7),
    BUBBLE_COUNT(8),
    /** value = url of the feed that refreshes the section */
    UPDATE(9),
    /** value = text shown by an empty list */
    EMPTY_TEXT(10);

    companion object {
        /**
         * Linear search; an unknown code such as 11 gives null instead of throwing.
         */
        fun fromInt(value: Int): ControlType? = values().firstOrNull { it.value == value }
    }
}
