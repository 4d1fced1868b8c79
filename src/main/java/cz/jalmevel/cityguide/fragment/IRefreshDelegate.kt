/*
 * A callback through which a finished action asks its caller to reload data.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Zavolá se, když se mají znovu načíst data (např. po hodnocení).
 */
interface IRefreshDelegate {
    fun refresh()
}
