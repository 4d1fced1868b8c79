/*
 * Builds a horizontal, scrollable timetable with one row per day, where each item is positioned by
 * its start minute and sized by its duration. Items that overlap in time are stacked into vertical
 * layers. The view also draws an hour legend, hour grid lines and a live current-time line.
 * `createView` must run first, then `onActivityCreated` wires scroll syncing and the bottom sheet,
 * and each `update` recomputes the visible time range before redrawing. Every x position comes
 * from `minTimeMin` and `scaleDpToMin` through `minToDp`. A click swaps the selected item, using
 * the subclass hooks to select it and show its detail in the bottom sheet.
 */
package cz.jalmevel.et_kutils.timeline

import android.graphics.Rect
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets

import kotlinx.android.synthetic.main.fragment_timeline.view.*

import java.util.Calendar
import java.util.Locale

abstract class Timeline {

    /**
     * Horizontal scale in dp per minute, so at the default of 2 one hour is 120 dp wide.
     */
    var scaleDpToMin: Int = 2
    /**
     * Each pair is a day label and that day's items; it must be assigned by `update` before any
     * drawing method reads it.
     */
    lateinit var days: ArrayList<Pair<String, ArrayList<TimeLineItem>>>
    /**
     * Left edge of the time axis in minutes since midnight; `setMinMaxTime` replaces both bounds
     * whenever there are items.
     */
    var minTimeMin: Int = 500 // 8:20
    var maxTimeMin: Int = 1200 // 20:00

    /**
     * Whole hours by integer division, computed here only from the defaults (500 / 60 = 8);
     * afterwards only `setMinMaxTime` refreshes them.
     */
    var minTimeInt = (minTimeMin / 60)//8
    var maxTimeInt = (maxTimeMin / 60)// 20

    val offsetMin = 30 // minutes
    /**
     * Half an hour at scaleDpToMin dp per minute.
     */
    val offsetDp get() = (offsetMin * scaleDpToMin).getDp()

    val minRowHeight = 30.getDp()
    /**
     * Height of every item view and also the vertical step between stacking layers.
     */
    val cellHeightDp = 93.getDp()

    /**
     * Assigned by `createView`; every other method reads it, so they all fail before that call.
     */
    lateinit var rootView: View;

    var lastViewSelected: View? = null
    var lastItemSelected: TimeLineItem? = null
    var actualTimeView: View? = null
    /**
     * A no-argument `Handler` binds to the looper of the constructing thread, so a `Timeline` has
     * to be created on a looper thread such as the main one.
     */
    val actualTimeHandler = Handler()
    var filterViewLayout: FrameLayout? = null

    /**
     * Call in onCreateView
     */
    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        rootView = inflater.inflate(R.layout.fragment_timeline, container, false)
        filterViewLayout = rootView.topFilterFrameLayout
        return rootView
    }

    /**
     * The sheet is hidden first so no stale detail stays open, and the range is computed before
     * drawing because `minToDp` and the legend loops depend on it. `drawActualTime` runs last
     * since `fillBackground`, reached through `getLegends`, detaches the time line.
     */
    fun update(data: ArrayList<Pair<String, ArrayList<TimeLineItem>>>) {
        hideBottomInfoWindow()
        days = data
        setMinMaxTime()
        drawTimetable()
        drawActualTime()
    }

    /**
     * Call in OnActivityCreated
     */
    fun onActivityCreated() {
        setScrollviewsListeners()
        setBottomSheetBehavior()
    }

    fun drawTimetable() {
        // All three containers are cleared so that repeated updates do not accumulate views.
        rootView.timeline?.removeAllViews()
        rootView.verticalLegendLinearLayout?.removeAllViews()
        rootView.legend?.removeAllViews()

        run {
            //vertical separator
            rootView.timeline.addView(getVerticalSeparator())
            rootView.legend.addView(getLegends())
        }

        days.forEach { day ->
            val row = getRow()
            rootView.timeline.addView(row)

            // Item views are placed inside the row by their margins, and the row grows to fit
            // however many layers they use.
            getCustomViews(day.second).forEach { customView ->
                row.addView(customView)
            }

            //vertical separator
            rootView.timeline.addView(getVerticalSeparator())

            //vertical legend
            val verticalLegend = getVerticalLegend(day.first)
            rootView.verticalLegendLinearLayout.addView(verticalLegend)
            rootView.verticalLegendLinearLayout.addView(getVerticalSeparator())

            //handling that rows has same height
            row.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        row.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        verticalLegend.layoutParams.height = row.height
                        verticalLegend.requestLayout()
                    }
                }
            )
        }
    }

    fun setBottomSheetBehavior() {
        val bottomSheetFrameLayout = rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)

        val behavior = BottomSheetBehavior.from(bottomSheetFrameLayout)

        behavior.state = BottomSheetBehavior.STATE_HIDDEN

        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Interpolates the visible sheet height: with height 800, peek 200 and offset 0.5
                // it gives 200 + 600 × 0.5 = 500, less 20 dp, applied as bottom padding. Between
                // collapsed and hidden the offset is negative, so the result can fall below zero.
                var infoWindowHeight = bottomSheet.height - behavior.peekHeight
                infoWindowHeight = (behavior.peekHeight + infoWindowHeight * slideOffset).toInt()
                infoWindowHeight -= 20.getDp()

                if (infoWindowHeight < 0) infoWindowHeight = 0
                rootView.timelineConstraintLayout.setPadding(0, 0, 0, infoWindowHeight)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {

                // Closing the sheet clears the highlight of the last clicked item.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    lets(lastViewSelected, lastItemSelected) { view, item ->
                        unselectView(view, item)
                    }
                }
            }


        })
    }

    /**
     * TimelineVertical and Legend have to have same scroll position
     */
    fun setScrollviewsListeners() {
        // Each scroll view mirrors the other; the mirrored `scrollTo` lands on the position that
        // is already set, so it does not bounce back.
        rootView.verticalTimelaneScrollView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            rootView.verticalLegendScrollview.scrollTo(
                scrollX,
                scrollY
            )
        }

        rootView.verticalLegendScrollview.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            rootView.verticalTimelaneScrollView.scrollTo(
                scrollX,
                scrollY
            )
        }
    }

    /**
     * Flattens all days, then takes the earliest start and the latest end and pads each by
     * `offsetMin`. Example: start 480 and end 1050 give 450..1080, so hours 7..18. With no items
     * the previous bounds stay.
     */
    fun setMinMaxTime() {
        var list = ArrayList<TimeLineItem>()
        days.forEach {
            list.addAll(it.second)
        }

        val minItem = list.minByOrNull { it.startTimeMin() }
        val maxItem =
            list.maxByOrNull { item -> item.startTimeMin() + item.durationMin() }

        if (minItem != null) {
            minTimeMin = minItem.startTimeMin() - offsetMin
            minTimeInt = (minTimeMin / 60)
        }

        if (maxItem != null) {
            maxTimeMin = maxItem.startTimeMin() + maxItem.durationMin() + offsetMin
            maxTimeInt = (maxTimeMin / 60)
        }

    }


    fun getLegends(): FrameLayout {

        // Uses a day row as the container so the hour labels share the rows' horizontal
        // coordinates.
        val row = getRow()

        /**
         * from min hour to max hour append legend
         */
        for (iterateHour in minTimeInt..maxTimeInt) {
            row.addView(getTimeView(iterateHour))
        }

        // Redraws the grid here so the lines use the same hour range as the labels.
        fillBackground()

        return row
    }

    fun drawActualTime() {
        // The line view is created once and reused across updates and timer ticks.
        if (actualTimeView == null) {
            actualTimeView = View(rootView.context)
            ViewCompat.setElevation(actualTimeView!!, 5F)
            actualTimeView?.setBackgroundColor(getETColor(getAppContext(), R.color.timelineActualTimeColor))
        }
        // fillBackground clears the background layout, so the line may need to be attached again
        if (actualTimeView?.parent == null) rootView.backgroundFrameLayout.addView(actualTimeView)

        val lp = FrameLayout.LayoutParams(2.getDp(), ViewGroup.LayoutParams.MATCH_PARENT)
        val cal = Calendar.getInstance()
        // Minutes since midnight, so 14:30 gives 870, which with `minTimeMin` 450 and scale 2 is
        // drawn 840 dp in (before `getDp`).
        val timeMin = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)
        lp.setMarginStart(minToDp(timeMin))
        actualTimeView?.layoutParams = lp

        // Reschedules itself every 60 000 ms so the line follows the clock, while the view is
        // shown. Each call replaces the pending one, so repeated updates keep a single chain.
        actualTimeHandler.removeCallbacksAndMessages(null)
        actualTimeHandler.postDelayed({ if (rootView.isAttachedToWindow) drawActualTime() }, 1000 * 60)
    }

    fun fillBackground() {
        rootView.backgroundFrameLayout.removeAllViews()
        // One 1 dp line per whole hour, inclusive at both ends. For example, hour 8 with
        // `minTimeMin` 450 sits at (480 − 450) × 2 = 60.
        for (iterateHour in minTimeInt..maxTimeInt) {
            val view = View(rootView.context)
            val lp = FrameLayout.LayoutParams(1.getDp(), ViewGroup.LayoutParams.MATCH_PARENT)
            lp.setMarginStart(minToDp(iterateHour * 60))
            view.layoutParams = lp
            view.setBackgroundColor(getETColor(getAppContext(), R.color.timelineSeparatorColor))
            rootView.backgroundFrameLayout.addView(view)
        }
    }

    open fun getTimeView(hour: Int): TextView {
        val view = TextView(rootView.context)
        // One hour wide. The start margin is shifted left by half an hour, so the label is centred
        // on its hour line: at scale 2 it spans 60 on each side.
        val width = scaleDpToMin * 60.getDp()
        val lp = FrameLayout.LayoutParams(
            width,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(minToDp(hour * 60) - offsetDp, 0, 0, 0)
        view.text = "$hour:00"
        view.textAlignment = View.TEXT_ALIGNMENT_CENTER
        view.layoutParams = lp

        return view
    }

    fun getVerticalSeparator(): View {
        val view = View(rootView.context)
        val height = (1).getDp()
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        view.layoutParams = lp
        view.setBackgroundColor(getETColor(getAppContext(),R.color.timelineSeparatorColor))
        return view
    }

    fun getVerticalLegend(text: String): TextView {
        val view = TextView(rootView.context)
        val width = 26.getDp()
        val lp = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Keeps the first two characters, so "monday" shows as "MO"; labels of zero or one
        // character are shown whole.
        val dayCode = if (text.length > 1) text.subSequence(0, 2) else text
        view.text = dayCode.toString().uppercase(Locale.getDefault())
        view.setTextColor(getETColor(getAppContext(),R.color.white))
        view.setPadding(2.getDp(), 0, 2.getDp(), 0)
        view.gravity = Gravity.CENTER
        val colorAccent = getETColor(getAppContext(),R.color.colorAccent, 0.9F)
        view.setBackgroundColor(colorAccent)

        view.layoutParams = lp

        return view
    }

    fun getRow(): FrameLayout {
        val row = FrameLayout(rootView.timeline.context)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        row.setPadding(0, (1).getDp(), 0, (1).getDp())
        // Keeps a day with no items visible at `minRowHeight`.
        row.minimumHeight = minRowHeight
        row.layoutParams = lp

        return row
    }

    fun minToDp(min: Int): Int {
        // Example: with `minTimeMin` 500 and scale 2, minute 560 maps to 120, converted by
        // `getDp`; minutes before the axis start give negative values.
        return ((min - minTimeMin) * scaleDpToMin).getDp()
    }

    /**
     * Places items in list order and gives each the lowest layer not used by an earlier view whose
     * span overlaps it. The layer is stored in the view's tag. Example: A 600–660 takes layer 0
     * and B 630–690 takes layer 1. C 660–700 only touches A's end, so it overlaps B alone and
     * takes layer 0.
     */
    fun getCustomViews(list: ArrayList<TimeLineItem>): ArrayList<View> {
        val customViewsList = ArrayList<View>()

        list.forEach { item ->
            val startTimeDp = minToDp(item.startTimeMin())

            val isOccupied = ArrayList<Boolean>() // x * cellHeightDp px
            //add 101 free layers
            for (counter in 0..100) isOccupied.add(false)

            println("XXXXX addItem: ${item.title()}")
            //check collision vertically
            customViewsList.forEach { placedView ->
                val width = placedView.layoutParams.width
                println("XXXXX it.marginLeft ${(placedView.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0} <=  startTimeDp $startTimeDp && startTimeDp  $startTimeDp <= ${((placedView.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0) + width}")
                // The spans overlap; back-to-back items share a layer.
                val left = (placedView.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0
                // The comparisons are strict, so spans that merely touch at an edge do not count
                // as overlapping.
                if (left < startTimeDp + (item.durationMin() * scaleDpToMin).getDp() && startTimeDp < left + width) {
                    // The cast holds because every view in this list got an `Int` tag below before
                    // being added.
                    isOccupied[placedView.tag as Int] = true
                }
            }

            var layer = isOccupied.indexOfFirst {
                !it
            }

            //add margin top
            val margin = layer * cellHeightDp

            val customView =
                getCustomView(item, minToDp(item.startTimeMin()), margin, (item.durationMin() * scaleDpToMin).getDp(), cellHeightDp)

            customView.tag=layer
            customView.setOnClickListener {
                onViewClicked(it, item)
            }

            customViewsList.add(customView)
        }


        return customViewsList
    }

    /**
     * Default item view is a bare rectangle positioned by margins; subclasses can override it to
     * draw content with the same geometry.
     */
    open fun getCustomView(item : TimeLineItem, left: Int,top: Int, width: Int, height: Int): View {
        val view = View(rootView.context)
        val lp = FrameLayout.LayoutParams(width, height)
        lp.setMargins(left, top, 0, 0)
        view.layoutParams = lp
        return view
    }

    abstract fun selectView(view: View, item: TimeLineItem)

    abstract fun unselectView(view: View, item: TimeLineItem)


    fun showBottomInfoWindow() {
        val bottomSheetFrameLayout = rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)
        val lp = bottomSheetFrameLayout.layoutParams
        // Makes the sheet as tall as the coordinator so it can expand over the whole area.
        lp.height = rootView.findViewById<CoordinatorLayout>(R.id.frameLayout).height
        rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).layoutParams = lp

        val behavior = BottomSheetBehavior.from(rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))

        // Opens to the peek height only from hidden, so an already expanded sheet stays expanded
        // when another item is clicked.
        if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        lastItemSelected?.let { item -> showDetail(item, R.id.infoWindowFrameLayout) }
    }

    fun hideBottomInfoWindow() {
        // Returns early when the sheet view is not found instead of failing.
        val behavior = BottomSheetBehavior.from(rootView.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout) ?: return)
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    abstract fun showDetail(item: TimeLineItem, resLayout: Int)

    open fun onViewClicked(view: View, item: TimeLineItem) {
        // Unselects the previous item before the new one is selected, so at most one item is
        // highlighted.
        lets(lastViewSelected, lastItemSelected) { v, i ->
            unselectView(
                v,
                i
            )
        }

        selectView(view, item)

        lastViewSelected = view
        lastItemSelected = item

        showBottomInfoWindow()

        // After 200 ms, if no part of the clicked view is visible, the vertical timeline scrolls
        // down by 300 dp.
        Handler().postDelayed({
            val scrollBounds = Rect()
            rootView.findViewById<ScrollView>(R.id.verticalTimelaneScrollView)?.getHitRect(scrollBounds)

            if (!view.getLocalVisibleRect(scrollBounds)) {
                rootView.findViewById<ScrollView>(R.id.verticalTimelaneScrollView).smoothScrollBy(0, 300.getDp())
            }
        }, 200L)

    }
}
