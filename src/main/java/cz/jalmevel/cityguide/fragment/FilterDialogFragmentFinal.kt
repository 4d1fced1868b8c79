/*
 * Shows a filter panel as a dialog pinned to the top-right corner, listing date-range rows and
 * filter-tree widgets in a RecyclerView. Both lists come from a SectionViewModel that it shares
 * with its parent fragment. newInstance stores the color and section id as arguments, and onCreate
 * reads them back. onCreateDialog inflates the layout, attaches the layout manager and adapter,
 * and calls loadData, which ends in showData. Every touch on the list also goes to a gesture
 * detector, and a rightward fling dismisses the dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.ItemFilterTreeX
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.SectionViewModel
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetDialogFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

class FilterDialogFragmentFinal : MyBaseDynamicWidgetDialogFragment() {

    // Shared with the parent fragment
    private val viewModel : SectionViewModel by viewModels({ requireParentFragment() })

    /**
     * Uses the app's primary color until onCreate replaces it with the "screenColor" argument.
     */
    var sectionColor : Int = getETColor(appContext, R.color.primaryEtColor)
    var sectionGuid: Long? = null

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter =
        MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())

    override fun loadData() {
        super.loadData()
        showData()
    }

    override fun initAdditional() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception here is swallowed and the defaults stay. Bundle getters give 0 for a
        // missing key, so a missing section id reads as 0L, not null.
        try {
            arguments?.let {
                sectionColor = it.getInt("screenColor")
            }
            arguments?.let {
                sectionGuid = it.getLong("sectionGuid")
            }
        } catch (e: Exception) {}
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initAdditional()

        recyclerView = if(recyclerView?.parent == null) {
            RecyclerView(requireContext())
        } else {
            recyclerView = null
            RecyclerView(requireContext())
        }

        val view: View = requireActivity().layoutInflater.inflate(R.layout.dialog_filter, null)

        // The RecyclerView used from here on is the one in the inflated dialog layout.
        recyclerView = view.findViewById(R.id.recyclerView)

        layoutManager = LinearLayoutManager(activity)
        // An existing layout manager on the view is kept and not replaced.
        if (recyclerView?.layoutManager == null) {
            recyclerView?.layoutManager = layoutManager
        }

        if (adapter == null) {
            adapter = createAdapter()
        }

        // Fills the adapter before it is attached, so the first layout already has the date rows.
        loadData()

        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter
        }

        val dialog = AlertDialog.Builder(requireActivity(), R.style.FilterDialogTheme)
            .setView(view)
            .create()

        // Each event is fed to the detector and false is returned, so the list still scrolls and
        // its rows still get their touches.
        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                detector.onTouchEvent(e)
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        dialog.window?.let {
            it.attributes?.let{ wlp ->
                wlp.gravity = Gravity.TOP or Gravity.RIGHT
                wlp.horizontalMargin = 0.0f
                wlp.verticalMargin = 0.0f
                wlp.windowAnimations = R.style.FilterDialogAnimation
            }
        }

        return dialog
    }

    /**
     * Built when the fragment is constructed and used only by the touch listener above.
     */
    val detector: GestureDetectorCompat =
            GestureDetectorCompat(activity, RecyclerViewOnGestureListener())

    inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (e1 != null && e2 != null) {
                // Horizontal tests run first, so a diagonal fling that passes both counts as
                // horizontal. For example, x going from 100 to 300 at 800 px/s moves 200 > 120 and
                // is fast enough, so the dialog is dismissed. Left, up and down flings do nothing.
                if (e1.x - e2.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //left
                } else if (e2.x - e1.x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //right
                    dialog?.dismiss()
                } else if (e1.y - e2.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    //upward
                } else if (e2.y - e1.y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    //downward
                }
            }
            // Returns the base listener's result, which is false, so a fling is never reported as
            // consumed.
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    private fun showData() {
        // The date range rows (FROM_TO_FILTER) go above the filter tree, which is null for a
        // section without a FILTER control.
        val dates = if (viewModel.filterFromTo.value == true) viewModel.dateRangeWidgets(requireContext()) else listOf()
        // Shows the date rows at once, before the filter tree has been delivered.
        adapter?.updateDataUsingDiff(MyDynamicWidgetListModel().apply { addAll(dates) })

        // Each emission rebuilds the whole list, dates first and then tree widgets, and lets the
        // adapter diff it against what is shown.
        viewModel.filterTree.observe(this, Observer { filterTree: ItemFilterTreeX? ->

            val listModel = MyDynamicWidgetListModel()
            listModel.addAll(dates)
            filterTree?.let { listModel.addAll(it.renderToWidgets()) }

            adapter?.updateDataUsingDiff(listModel)
        })

    }

    companion object {
        /**
         * Distance is in pixels and velocity in pixels per second, as GestureDetector reports
         * them.
         */
        private val SWIPE_MIN_DISTANCE = 120
        private val SWIPE_THRESHOLD_VELOCITY = 200

        /**
         * The argument keys must match the ones read in onCreate.
         */
        fun newInstance(screenColor: Int, sectionGuid: Long): FilterDialogFragmentFinal {
            val fdf = FilterDialogFragmentFinal()

            val args = Bundle()
            args.putInt("screenColor",  screenColor)
            args.putLong("sectionGuid",  sectionGuid)

            fdf.arguments = args
            return fdf
        }
    }
}
