/*
 * Suspend step that appends, to a detail screen's widget model, the events stored in the
 * database's events section that sit at exactly the same coordinates as the shown item. It returns
 * Unit when it added the block and null when it added nothing, so the caller can tell the two
 * apart.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

class SameLocationEventsAdder(
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        // A missing events section or item list returns null before anything is added to the
        // model.
        val eventsSection = App.database.sectionDao().loadFullByUrl("cityguide://events") ?: return null
        val allEvents = eventsSection.items ?: return null
        // filter same location
        val sameLocationEvents = allEvents
            .filter { it.latitude == item.latitude && it.longitude == item.longitude }
            .map { ListItem(it, null) }

        // Events match only on exact equality of both coordinates; without a match, separator and
        // header are left out.
        if (sameLocationEvents.isEmpty()) return null
        // Separator, header and rows are added only once a match is known. For example, an item at
        // 50.08, 14.42 with one event at the same point gives a separator, the header and one row,
        // while an event at 50.0801 gives nothing.
        model.add(W.detailHeaderSeparatorWidget())
        model.add(W.detailHeaderWidget("Blíží se akce"))
        // A null resolver result leaves the header with no entries under it.
        ListItemResolver.resolve(sameLocationEvents, fragment.navigator)?.let { model.addAll(it) }
        return Unit
    }
}
