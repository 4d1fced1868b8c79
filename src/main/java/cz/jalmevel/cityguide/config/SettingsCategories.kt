/*
 * Plain holders for settings-screen blocks, push category groups and a colour parsed from text.
 */
package cz.jalmevel.cityguide.config

import android.graphics.Color

/**
 * Bloky obrazovky nastavení v pořadí; druhá hodnota nese data bloku (např. kategorie notifikací).
 */
class SettingsCategories(categories: List<Pair<String, Any?>>) {
    val map: List<Pair<String, Any?>> = categories
}

/**
 * Skupiny kategorií notifikací; kategorie s [PushCategory.bitIndex] se ukládají po čtyřech bitech do tagů "notifN".
 */
class Notifications(val pushCategoryGroups: List<PushCategoryGroup?>? = null, val pushCategoryGroupsNew: List<PushCategoryGroup?>? = null)

class PushCategoryGroup(val name: String?, val pushCategories: List<PushCategory?>?)

class PushCategory(val id: String?, val name: String?, val bitIndex: Int? = null)

class EtColor(val color: Int) {
    companion object {
        /**
         * Adds the missing # so "336699" and "#336699" parse alike; Color.parseColor throws
         * IllegalArgumentException for text it cannot read.
         */
        fun fromRgb(rgb: String) = EtColor(Color.parseColor(if (rgb.startsWith("#")) rgb else "#$rgb"))
    }
}
