/*
 * Hosts three library widgets in a bare FragmentActivity and uses them through their public hooks.
 * A Timeline subclass is laid out inside a fragment, while a FilterHeaderWidget and a ChipsWidget
 * are each bound as the only entry of a MyDynamicWidgetRecyclerAdapter. Talk supplies items in
 * minutes. Plan turns each item into a TextView placed by its margins and shows details by
 * replacing the content of a given frame. PlanFragment hands the Timeline its view and, once the
 * activity exists, starts it and feeds it the days. Each test runs the main looper before reading
 * layout or state.
 */
package cz.jalmevel.cityguide

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import androidx.core.view.marginLeft
import androidx.core.view.marginTop
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.FilterHeaderWidget
import cz.jalmevel.cityguide.widget.IChipsDelegate
import cz.jalmevel.et_kutils.timeline.TimeLineItem
import cz.jalmevel.et_kutils.timeline.Timeline
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Library parts with no caller in the app, used as a caller would: Timeline, ChipsWidget and FilterHeaderWidget. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h200dp")
class LibraryPartsTest {
    /**
     * Start and length are in minutes of the day. Talk(480, 60, ...) runs from 8:00 to 9:00, which
     * is how the hour labels below line up.
     */
    class Talk(val start: Int, val length: Int, val name: String) : TimeLineItem {
        override fun startTimeMin() = start
        override fun durationMin() = length
        override fun title() = name
    }

    /** A Timeline subclass: items as labelled views, the title as detail. */
    class Plan : Timeline() {
        /**
         * The timeline computes position and size; the view only applies them as left and top
         * margins of a frame-sized TextView.
         */
        override fun getCustomView(item: TimeLineItem, left: Int, top: Int, width: Int, height: Int): View =
            TextView(rootView.context).apply {
                text = item.title()
                layoutParams = FrameLayout.LayoutParams(width, height).apply { setMargins(left, top, 0, 0) }
            }
        override fun selectView(view: View, item: TimeLineItem) { view.isSelected = true }
        override fun unselectView(view: View, item: TimeLineItem) { view.isSelected = false }
        /**
         * Replaces whatever the detail frame held with a single TextView showing the item's title.
         */
        override fun showDetail(item: TimeLineItem, resLayout: Int) {
            rootView.findViewById<FrameLayout>(resLayout).apply { removeAllViews(); addView(TextView(context).apply { text = item.title() }) }
        }
    }

    class PlanFragment : Fragment() {
        val plan = Plan().apply { scaleDpToMin = 3 }
        /**
         * Each pair is a day label and that day's items, passed to update once the activity
         * exists.
         */
        var days = ArrayList<Pair<String, ArrayList<TimeLineItem>>>()
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = plan.createView(inflater, container)
        /**
         * plan.onActivityCreated must run before update, and update needs the views from
         * createView, hence this order.
         */
        override fun onActivityCreated(state: Bundle?) {
            super.onActivityCreated(state)
            plan.onActivityCreated()
            plan.update(days)
        }
    }

    /**
     * JUnit builds a new instance for each test, so every test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Every child is cast to TextView; a child of any other type makes this throw.
     */
    private fun ViewGroup.texts() = children.map { (it as TextView).text.toString() }.toList()

    @Test
    fun timelineLaysOutDaysShowsDetailAndScrollsLegendAlong() {
        val fragment = PlanFragment().apply {
            days = arrayListOf("pondělí" to arrayListOf(Talk(480, 60, "Úvod"), Talk(510, 60, "Dílna"), Talk(540, 60, "Oběd")),
                "úterý" to arrayListOf(Talk(600, 120, "Výlet")))
        }
        // commitNow attaches the fragment at once, and idle lets layout run before the sizes are
        // read.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        val root = fragment.plan.rootView
        val timeline = root.findViewById<LinearLayout>(R.id.timeline)
        // separator, day, separator, day, separator; 7:30 .. 12:30 at 3 dp per minute
        assertEquals(5, timeline.childCount)
        val monday = timeline.getChildAt(1) as FrameLayout
        assertEquals(listOf("Úvod", "Dílna", "Oběd"), monday.texts())
        val intro = monday.getChildAt(0)
        // Úvod runs from 480 to 540 minutes, so its left and right edges are minToDp(480) and
        // minToDp(540).
        assertEquals(listOf(fragment.plan.minToDp(480), fragment.plan.minToDp(540)), listOf(intro.marginLeft, intro.marginLeft + intro.width))
        // Dílna starts at 510, while Úvod still runs until 540, so it drops one cell lower. Oběd
        // starts exactly when Úvod ends and goes back to the top row.
        assertEquals(listOf(0, fragment.plan.cellHeightDp, 0), monday.children.map { it.marginTop }.toList())
        // day labels, hour labels centred on the grid's hour lines, and the current-time line
        val days = root.findViewById<LinearLayout>(R.id.verticalLegendLinearLayout).children.filterIsInstance<TextView>()
        // The day legend shows the first two letters of each day name in upper case.
        assertEquals(listOf("PO", "ÚT"), days.map { it.text.toString() }.toList())
        val hours = (root.findViewById<LinearLayout>(R.id.legend).getChildAt(0) as ViewGroup).children.toList()
        assertEquals((7..12).map { "$it:00" }, hours.map { (it as TextView).text.toString() })
        val grid = root.findViewById<FrameLayout>(R.id.backgroundFrameLayout)
        // The first six children of the grid are the hour lines, each placed at the centre of its
        // hour label.
        assertEquals(hours.map { it.marginLeft + it.width / 2 }, grid.children.take(6).map { it.marginLeft }.toList())
        assertEquals(timeline.height, grid.getChildAt(0).height)
        assertTrue(fragment.plan.actualTimeView!!.parent === grid)
        // Each legend label is as tall as its day row, so the labels stay beside their days.
        assertEquals(monday.height, days.first().height)
        // scrolling the timeline scrolls the day legend, and back
        val scroll = root.findViewById<ViewGroup>(R.id.verticalTimelaneScrollView)
        val legend = root.findViewById<ViewGroup>(R.id.verticalLegendScrollview)
        scroll.scrollTo(0, 40)
        assertEquals(40, legend.scrollY)
        legend.scrollTo(0, 10)
        assertEquals(10, scroll.scrollY)
        // a tapped item is selected and its detail shown in the bottom sheet; the next one replaces it
        val sheet = BottomSheetBehavior.from(root.findViewById<View>(R.id.bottomSheetFrameLayout))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        // Children 0, 2 and 4 are separators, so child 3 is the second day and its first view is
        // Výlet.
        val trip = (timeline.getChildAt(3) as ViewGroup).getChildAt(0)
        intro.performClick()
        trip.performClick()
        // An idle second lets the bottom sheet finish moving before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Tapping Výlet deselects Úvod: only one item is selected at a time.
        assertEquals(listOf(false, true), listOf(intro.isSelected, trip.isSelected))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertEquals(listOf("Výlet"), root.findViewById<ViewGroup>(R.id.infoWindowFrameLayout).texts())
    }

    /** Updates keep one redraw of the current-time line a minute, and a removed timeline stops it. */
    @Test
    fun currentTimeLineIsRedrawnOnceAMinuteWhileShown() {
        var draws = 0
        val fragment = PlanFragment()
        // Each setLayoutParams call on the current-time view is counted as one redraw.
        fragment.plan.actualTimeView = object : View(activity) {
            override fun setLayoutParams(params: ViewGroup.LayoutParams?) { draws++; super.setLayoutParams(params) }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Two updates in a row still give a single redraw a minute, so update does not start a
        // second timer.
        fragment.plan.update(fragment.days)
        fragment.plan.update(fragment.days)
        idle()
        fun minute(): Int { draws = 0; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); return draws }
        assertEquals(1, minute())
        // Once the fragment is removed, a minute passes with no redraw.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertEquals(0, minute())
    }

    @Test
    fun filterHeaderSwitchedByItsParentKeepsTheTappedStateOnRebind() {
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(rv)
        val told = ArrayList<Boolean>()
        val header = FilterHeaderWidget().apply { onCheckedChanges = CompoundButton.OnCheckedChangeListener { _, on -> told += on } }
        rv.adapter = MyDynamicWidgetRecyclerAdapter(activity, MyMapperContext()).apply { updateData(MyDynamicWidgetListModel().apply { add(header) }) }
        idle()
        // A switch from the parent checks the header without calling the listener, so the recorded
        // list holds only the tap's false.
        header.switchFromParent(true)
        rv.findViewById<SwitchCompat>(R.id.switchFilter).performClick()
        // Rebinding the item has to keep the state the tap left, unchecked, rather than the state
        // the parent set.
        rv.adapter!!.notifyItemChanged(0)
        idle()
        assertEquals(listOf(false) to false, told to header.lastHolder!!.itemView.findViewById<SwitchCompat>(R.id.switchFilter).isChecked)
    }

    @Test
    fun chipsAreAddedRemovedReplacedAndTheDelegateIsToldBeforeClose() {
        val told = ArrayList<String>()
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(rv)
        fun shown() = (rv.getChildAt(0) as ChipGroup).children.map { (it as Chip).text.toString() }.toList()
        // Taps the close icon of the chip at index i, as a user would.
        fun close(i: Int) = ((rv.getChildAt(0) as ChipGroup).getChildAt(i) as Chip).performCloseIconClick()
        val chips = ChipsWidget().apply {
            delegate = object : IChipsDelegate {
                // Records the closed text together with the chips shown at that moment. The closed
                // chip is still in the list, which proves the delegate is told before the chip
                // goes.
                override fun beforeChipsClosed(text: String, widget: ChipsWidget) { told += "$text ${shown()}" }
            }
        }
        rv.adapter = MyDynamicWidgetRecyclerAdapter(activity, MyMapperContext()).apply { updateData(MyDynamicWidgetListModel().apply { add(chips) }) }
        idle()
        chips.addChip("Sport")
        chips.addChip("Hudba")
        // Adding a chip that is already there changes nothing, so Sport is shown once.
        chips.addChip("Sport")
        assertEquals(listOf("Sport", "Hudba"), shown())
        chips.removeChip("Sport")
        assertEquals(listOf("Hudba"), shown())
        chips.replaceChips(listOf("Divadlo", "Kino"))
        assertEquals(listOf("Divadlo", "Kino"), shown())
        // closing: the delegate first, then the chip is gone for good, the last one too
        close(1)
        chips.addChip("Jazz")
        assertEquals(listOf("Divadlo", "Jazz"), shown())
        close(0)
        close(0)
        // Each entry is the closed chip followed by the chips shown when the delegate was told,
        // ending with Jazz as the last chip.
        assertEquals(listOf("Kino [Divadlo, Kino]", "Divadlo [Divadlo, Jazz]", "Jazz [Jazz]"), told)
        assertTrue(shown().isEmpty())
    }

    /** Items that overlap in time take separate layers, whatever their order; back-to-back ones share one. */
    @Test
    fun overlappingItemsAreStackedBackToBackOnesAreNot() {
        // Creates the view with no parent and no fragment, which is enough for getCustomViews.
        val plan = Plan().apply { createView(LayoutInflater.from(activity), null) }
        // Each view's tag is the layer it was given.
        fun layers(vararg talks: Talk) = plan.getCustomViews(arrayListOf(*talks)).map { it.tag }
        // B (600 to 660) and A (540 to 630) overlap, so B, listed first, gets layer 0 and A layer
        // 1.
        assertEquals(listOf(0, 1), layers(Talk(600, 60, "B"), Talk(540, 90, "A")))
        // A ends at 600, exactly when B starts. Touching items do not overlap, so both stay in
        // layer 0.
        assertEquals(listOf(0, 0), layers(Talk(540, 60, "A"), Talk(600, 60, "B")))
    }
}
