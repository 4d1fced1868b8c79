/*
 * Decides whether an item passes the tag filter, and records in a private preferences file which
 * filter options a user has seen, one string set per section guid.
 */
package cz.jalmevel.cityguide

import android.content.Context
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.appContext

/**
 * Jednoduchý filtr podle štítků: položka projde, když má některý z vybraných štítků.
 */
class FilterPrefs(val selected: Set<String>? = null) {

    /**
     * Only TAG attributes count, and their values are lower-cased before lookup, so selected must
     * hold lower-case tags; a null selection or an item without tags gives false.
     */
    fun shouldShow(item: ItemFull): Boolean = item.attributes.any {
        it.type == AttributeType.TAG.value && selected?.contains(it.value?.toLowerCase(locale)) == true
    }

    companion object {
        val locale = LOCALE

        /**
         * Zapamatuje si, že uživatel novinku ve volbě filtru už viděl.
         */
        fun optionNoticed(sectionGuid: Long, optionValue: String) {
            val prefs = appContext.getSharedPreferences("cz.jalmevel.cityguide.FILTERS", Context.MODE_PRIVATE)
            val key = "${sectionGuid}_noticed_options"
            // The + builds a new set instead of changing the stored one, and adding an option
            // twice leaves it unchanged.
            prefs.edit().putStringSet(key, prefs.getStringSet(key, emptySet())!! + optionValue).apply()
        }
    }
}
