/*
 * Describes the rows of a section list and flattens them into widgets. Each ListItem is an item, a
 * subsection, or a header with children. ListItemResolver.resolve walks the list in order and
 * recurses into header children, so they appear right after their heading. The parent section
 * travels with each row so that a tap can act within it.
 */
package cz.jalmevel.cityguide

import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.TextMaker
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Řádek seznamu sekce: položka, podsekce, nebo záhlaví (sekce typu HEADER) se svými řádky.
 */
class ListItem private constructor(val item: ItemFull?, val section: SectionFull?, val children: List<ListItem>?, val parent: SectionFull?) {
    /**
     * Item row; the parent section is handed on to the click action.
     */
    constructor(item: ItemFull, parent: SectionFull?) : this(item, null, null, parent)
    constructor(section: SectionFull, parent: SectionFull) : this(null, section, null, parent)
    /**
     * Header row; null children resolve to no rows.
     */
    constructor(section: SectionFull, children: List<ListItem>?, parent: SectionFull?) : this(null, section, children, parent)
}

object ListItemResolver {

    /**
     * Widgety řádků: položka a podsekce jako řádek s oddělovačem, záhlaví s řádky svých dětí.
     * Klepnutí na položku řeší [ResolveClickAction], na podsekci otevře její obrazovku.
     */
    fun resolve(items: List<ListItem>, navigator: NavigationController?, activity: FragmentActivity? = null): List<MyDynamicWidget<*>> =
            items.flatMap { li ->
                val item = li.item
                val section = li.section
                when {
                    // An item yields its row plus a separator, and the icon url prefers
                    // thumbnailUrl over the thumbnail path's value.
                    item != null -> listOf(ListItemWidgetV2(item.guid).apply {
                        titleText = item.title ?: ""
                        subtitleText = TextMaker.subtitle(item)
                        iconUrl = item.thumbnailUrl ?: item.thumbnailPath?.value
                        icon = item.iconUrl?.let { Icon(it) }
                        setOnClickListener(View.OnClickListener { ResolveClickAction(li.parent, navigator, item)() })
                    }, W.separatorWidget())
                    // This case is checked before the plain section case, so a HEADER section gets
                    // a heading with no separator, followed by its children. Example: [item A,
                    // header H with [item B]] gives A, separator, H, B, separator.
                    section != null && section.type == SectionType.HEADER.value ->
                        listOf(ListItemWidgetHeader(section.guid).apply { titleText = section.title ?: "" }) +
                                resolve(li.children.orEmpty(), navigator, activity)
                    section != null -> listOf(ListItemWidgetV2(section.guid, "section_${section.guid}").apply {
                        titleText = section.title ?: ""
                        subtitleText = section.subtitle
                        icon = section.iconUrl?.let { Icon(it) }
                        setOnClickListener(View.OnClickListener {
                            // A null fragment or a null navigator makes the tap do nothing.
                            SchemeHandler.getSectionFragment(section.toBrief())?.let { navigator?.navigate(it) }
                        })
                    }, W.separatorWidget())
                    else -> emptyList()
                }
            }
}
