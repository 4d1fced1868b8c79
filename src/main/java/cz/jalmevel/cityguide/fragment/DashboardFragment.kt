/*
 * Builds the home screen as a grid of tiles, one for each section of the dashboard type. The grid
 * is rebuilt every time the view model's dashboard sections change. The widget provider takes its
 * columns and spacing from c.dashboard and loads data through showData. Each tile opens its
 * section through SchemeHandler and the navigator.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.widget.DashboardWidgetV6
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

/**
 * Úvodní obrazovka: dlaždice sekcí dashboardu v mřížce podle `c.dashboard`; dlaždice otevře svou sekci.
 */
class DashboardFragment : BaseDynamicWidgetFragmentV2() {

    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(requireContext(), MyMapperContext())
        override fun initAdditional() {
            recyclerView?.layoutManager = GridLayoutManager(requireContext(), c.dashboard.columns)
            // Half the tile spacing on the left, top and right, none at the bottom.
            recyclerView?.setPadding(c.dashboard.tileSpacing / 2, c.dashboard.tileSpacing / 2, c.dashboard.tileSpacing / 2, 0)
        }
        override fun loadData() = showData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.app_name)
    }

    override fun showData() {
        // Observed with the view's lifecycle, so each emission replaces the whole model;
        // bubbleCount reads newMsgCount only at that moment.
        viewModel.sectionsDashboard.observe(viewLifecycleOwner, Observer { sections ->
            val tileWidth = (resources.displayMetrics.widthPixels - c.dashboard.tileSpacing) / c.dashboard.columns
            w.adapter?.updateData(MyDynamicWidgetListModel().apply {
                sections.orEmpty().filter { it.type == SectionType.DASHBOARD.value }.forEach { s ->
                    add(DashboardWidgetV6().apply {
                        section = s
                        icon = Icon(s.iconUrl)
                        computedWidth = tileWidth
                        // new messages of the daily update, until the section is opened
                        if (s.controls.any { it.type == ControlType.BUBBLE_COUNT.value }) bubbleCount = viewModel.newMsgCount.value
                        onClickListener = View.OnClickListener {
                            // A section with no matching fragment makes the tile do nothing.
                            SchemeHandler.getSectionFragment(s.toBrief())?.let { navigator.navigate(it) }
                        }
                    })
                }
            })
        })
    }
}
