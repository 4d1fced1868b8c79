package cz.jalmevel.cityguide

import cz.jalmevel.et_kutils.etColor

/**
 * Base filter settings
 */
class FilterTreeSettings {
	/** Save selected options in [android.content.SharedPreferences]*/
	var savePreferences: Boolean = true
	/** Ignore filters which are not used*/
	var ignoreNotUsed: Boolean = false
	/**
	 * The default is read from R.color.defaultSectionColor when the settings object is created.
	 */
	var primaryColor: Int = etColor(R.color.defaultSectionColor)
	/**
	 * Set of default values to select
	 */
	var defaultValues: Set<String> = setOf()
	/**
	 * Sort filter by its sort index or name
	 */
	var sortBy: FilterSort = FilterSort.SORT_INDEX
	/**
	 * Use [customPostfix] to differentiate multiple instances of [FilterTree] in preferences.
	 */
	var customPostfix: String? = null
}
