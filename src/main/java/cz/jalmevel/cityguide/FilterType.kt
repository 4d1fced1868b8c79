/*
 * Predicate kind of a filter; FilterParser yields only AND or OR.
 */
package cz.jalmevel.cityguide

enum class FilterType {
    AND,
    OR,
    NONE
}
