/*
 * Builds the home screen's widget list each time the observed triple of news, events and
 * favourites changes, and hands the list to the fragment's adapter. Each section follows the same
 * pattern. A header's show-all action opens an ItemListFragment through the fragment's navigator.
 * An empty section gets a message widget with no top padding. ListItemResolver supplies the rows.
 * Values on c decide whether the weather widget and the favourites section appear.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.DatesComparator
import cz.jalmevel.cityguide.utils.ItemUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WeatherWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.network.experimental.Tupple3
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import kotlin.math.min

class PinpointShowDataObserver(
    private val fragment: PinpointFragment,
    private val favorite: HashSet<ItemFull>,
) : Observer<Tupple3<List<ItemFull>?, List<ItemFull>?, List<ItemFull>?>> {
    override fun onChanged(t: Tupple3<List<ItemFull>?, List<ItemFull>?, List<ItemFull>?>) {
        // Nothing is rendered until all three lists are non-null; a null in any slot returns
        // before updateData, so the adapter keeps its previous model.
        val news = t.first ?: return
        val events = t.second ?: return
        // This local shadows the constructor's favorite set: below, this.favorite is that set and
        // the bare name is the tuple's third list.
        val favorite = t.third ?: return

        val model = MyDynamicWidgetListModel()
        model.add(SpaceWidget().also {
            it.heightPx = getDp(8)
        })

        // Weather is added only when both default coordinates are configured.
        if (c.weatherDefaultLatitude != null && c.weatherDefaultLongitude != null) {
            model.add(WeatherWidget())
        }

        model.add(
            W.listHeaderWidget(
                rightLabel = appContext.getString(R.string.show_all).takeIf { news.isNotEmpty() } ?: "",
                label = appContext.getString(R.string.latest_news),
                isPrimary = true,
                rightLabelClickCallback = {
                    val frag = ItemListFragment.newInstance(
                        title = appContext.getString(R.string.latest_news),
                        list = news,
                    )
                    fragment.navigator.navigateTo(frag)
                },
            )
        ).let { _ ->
            if (news.isEmpty()) {
                model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_news)).apply {
                    setPaddingTopPx(getDp(0))
                })
            }
        }

        // Every news item becomes a row; unlike events, news is neither filtered nor capped.
        model.addAll(ListItemResolver.resolve(news.map {
            ListItem(it, null)
        }, fragment.navigator))

        // Coming events
        val sortedEvents = events.filter {
            // An event is kept only if getRelevantDates returns a non-empty list; a null result
            // counts as no dates.
            val dates = ItemUtils.getRelevantDates(it.dates)
            dates?.isNotEmpty() == true
        }.sortedWith(DatesComparator)
        // Example: 5 events of which 4 have relevant dates gives 4 sorted events, and the first 3
        // are shown; with 2 dated events min(2, 3) keeps both. The header's show-all still passes
        // the full unfiltered events list.
        val comingEvents = sortedEvents.subList(0, min(sortedEvents.size, 3))
        model.add(
            W.listHeaderWidget(
                rightLabel = appContext.getString(R.string.show_all).takeIf { comingEvents.isNotEmpty() } ?: "",
                label = appContext.getString(R.string.coming_events),
                isPrimary = false,
                rightLabelClickCallback = {
                    val frag = ItemListFragment.newInstance(
                        title = appContext.getString(R.string.coming_events),
                        list = events,
                        isEvent = true,
                    )
                    fragment.navigator.navigateTo(frag)
                },
            )
        ).let { _ ->
            if (comingEvents.isEmpty()) {
                model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_events)).apply {
                    setPaddingTopPx(getDp(0))
                })
            }
        }

        model.addAll(ListItemResolver.resolve(comingEvents.map {
            ListItem(it, null)
        }, fragment.navigator))

        // Favourite
        if (c.showFavorite) {
            // The header label, the empty message and the show-all list (copied into an ArrayList)
            // use the constructor's set, while the rows added at the end of this block come from
            // the tuple's third list.
            model.add(
                W.listHeaderWidget(
                    rightLabel = appContext.getString(R.string.show_all).takeIf { this.favorite.isNotEmpty() } ?: "",
                    label = appContext.getString(R.string.favourite),
                    isPrimary = false,
                    rightLabelClickCallback = {
                        val frag = ItemListFragment.newInstance(
                            title = appContext.getString(R.string.favourite),
                            list = ArrayList(this.favorite),
                        )
                        fragment.navigator.navigateTo(frag)
                    },
                )
            ).let { _ ->
                if (this.favorite.isEmpty()) {
                    model.add(W.baseTextWidget(appContext.getString(R.string.unavailable_favourites)).apply {
                        setPaddingTopPx(getDp(0))
                    })
                }
            }

            model.addAll(ListItemResolver.resolve(favorite.map {
                ListItem(it, null)
            }, fragment.navigator))
        }

        // If the list has no adapter yet, the model built here is dropped.
        fragment.w.adapter?.updateData(model)
    }
}
