/*
 * App-wide widget defaults that the app overwrites at start, with colours as resource ids and
 * paddings in pixels. DevPrefs reads and writes the debug flag in private SharedPreferences on
 * each access.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.annotation.ColorRes

/**
 * Výchozí vzhled widgetů (aplikace je nastaví při startu).
 */
object Defaults {
    @ColorRes
    var backgroundColor: Int = R.color.transparent
    @ColorRes
    var textColor: Int = R.color.defaultTextColor
    var paddingLeft: Int = 0
    var paddingTop: Int = 0
    var paddingRight: Int = 0
    var paddingBottom: Int = 0
}

/**
 * Vývojářská nastavení uložená v SharedPreferences.
 */
object DevPrefs {

    /**
     * The preferences are fetched on every access, so appContext must be set.
     */
    private val prefs get() = appContext.getSharedPreferences("dev_prefs", Context.MODE_PRIVATE)

    /**
     * apply writes in the background, but the new value can be read back at once.
     */
    var debugMode: Boolean
        get() = prefs.getBoolean("debugMode", false)
        set(value) = prefs.edit().putBoolean("debugMode", value).apply()

    /**
     * Zapnutý ladicí režim nebo laditelný build.
     */
    fun isDevOrDebug(): Boolean =
        debugMode || (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
