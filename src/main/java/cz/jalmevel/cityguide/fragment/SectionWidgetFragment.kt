/*
 * Base screen for one section. The SectionBrief from the arguments supplies the title and colour,
 * and its controls of type map switch, filter or sort become toolbar menu items whose taps go to
 * handleControlsToolbar for subclasses to act on.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/**
 * Obrazovka sekce předané v argumentu "BUNDLE_KEY_SECTION".
 */
open class SectionWidgetFragment(rootNavigation: Boolean = true) : BaseDynamicWidgetFragmentV2(rootNavigation) {

    /**
     * A missing or wrongly typed argument falls back to an empty SectionBrief, so the screen still
     * opens with a blank title.
     */
    val section: SectionBrief by lazy { arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief ?: SectionBrief() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = section.title ?: ""
        // The colour is stored without '#', for example FF8800 becomes #FF8800; an unparseable
        // value keeps the inherited sectionColor.
        section.color?.let { try { sectionColor = Color.parseColor("#$it") } catch (e: IllegalArgumentException) {} }
    }

    /**
     * Ovládací prvky sekce v toolbaru: při stavbě menu se volá s prázdným seznamem (potomek si
     * přidá vlastní položky), po klepnutí na položku prvku s tímto prvkem.
     */
    open fun handleControlsToolbar(controls: List<ControlFull>) {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Only the first control of each known type is used, in the order the section lists them,
        // so two FILTER controls give one menu item.
        section.controls.filter { it.type in TOOLBAR_CONTROLS.keys }.distinctBy { it.type }.forEach { control ->
            val (title, icon) = TOOLBAR_CONTROLS.getValue(control.type)
            // Icons load from the asset path in TOOLBAR_CONTROLS and are tinted with the toolbar
            // menu tint.
            createMenuItem(appContext.getString(title), Icon(icon, appContext.getETColor(R.color.toolbarMenuItemTint)).drawable) {
                handleControlsToolbar(listOf(control))
            }
        }
        handleControlsToolbar(emptyList())
    }

    /**
     * Passes straight to createMenuItem, handing the action over as a named argument.
     */
    fun createBadgedMenuItem(title: String, icon: Drawable?, onAction: () -> Unit): MenuItem? = createMenuItem(title, icon, onAction = onAction)

    companion object {
        // Maps a control type value to its menu title resource and asset icon; types not listed
        // here never reach the toolbar.
        private val TOOLBAR_CONTROLS = mapOf(
                ControlType.MAP_SWITCH.value to (R.string.show_on_map to "assets://map"),
                ControlType.FILTER.value to (R.string.filter to "assets://filter"),
                ControlType.SORT.value to (R.string.sort to "assets://sort"))
    }
}
