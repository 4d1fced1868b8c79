/*
 * Stores a section's selected filter values as a string set in a private preferences file.
 * updateSelected writes the set asynchronously, and selectedLiveData reads the same key, starting
 * from defaultValues.
 */
package cz.jalmevel.cityguide

import android.content.Context
import cz.jalmevel.cityguide.utils.SharedPreferenceStringSetLiveData
import cz.jalmevel.et_kutils.appContext

class FilterSharedPrefsHandler(sectionGuid: Long, customPostfix: String? = null, defaultValues: Set<String> = setOf<String>()) {

    private val postfixWithUnderscore =
        if (customPostfix.isNullOrBlank()) ""
        else "${customPostfix}_"

    private val sharedPrefs by lazy {
        appContext.getSharedPreferences(
            "cz.jalmevel.cityguide.FILTERS",
            Context.MODE_PRIVATE
        )
    }

    /**
     * For sectionGuid 12 and postfix "map" the key is 12_map_selected_options; with no postfix it
     * is 12_selected_options.
     */
    private val keySelectedOption by lazy {
        "${sectionGuid}_${postfixWithUnderscore}selected_options"
    }

    val selectedLiveData by lazy {
        SharedPreferenceStringSetLiveData(sharedPrefs, keySelectedOption, defaultValues)
    }

    fun updateSelected(set: Set<String>) {
        sharedPrefs.edit().apply {
            putStringSet(keySelectedOption, set)
            apply()
        }
    }

}
