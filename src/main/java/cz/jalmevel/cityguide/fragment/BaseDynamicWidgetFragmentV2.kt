/*
 * Base for list screens: the view holds a swipe layout and a recycler view driven by the widget
 * provider w. The lifecycle order matters. onViewCreated wires the views and the adapter.
 * onActivityCreated then sets up navigation and calls w.loadData, which calls showData so
 * subclasses can fill the adapter. Toolbar items can be added through createMenuItem once the
 * options menu exists.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

const val RC_SIGN_IN = 9001

/**
 * Obrazovka se seznamem widgetů ([w]) v kontejneru MainActivity.
 *
 * @param rootNavigation true: obrazovka nejvyšší úrovně (název v toolbaru, spodní navigace);
 * false: navigaci si nastaví potomek v [prepareNavigation]
 */
open class BaseDynamicWidgetFragmentV2(private val rootNavigation: Boolean = true) : Fragment() {

    val navigator = NavigationController { activity }

    /**
     * Zdroje dat obrazovky (každý fragment má vlastní, např. stránky pageru detailu).
     */
    val viewModel: CityguideViewModel by lazy { ViewModelProviders.of(this).get(CityguideViewModel::class.java) }

    /**
     * Read from resources when the fragment is constructed; subclasses overwrite it before
     * prepareNavigation reads it.
     */
    var sectionColor: Int = appContext.getETColor(R.color.defaultSectionColor)
    var sectionColorDark: Int? = null
    var sectionTitle: String = ""

    open val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        // Called from onViewCreated, when requireContext is valid.
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(requireContext(), MyMapperContext())
        override fun loadData() = showData()
    }

    private var menu: Menu? = null

    open fun showData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu never runs and createMenuItem always returns null.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_dynamic_widget, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        w.swipeLayout = view.findViewById(R.id.swipeLayout)
        w.recyclerView = view.findViewById(R.id.recyclerView)
        // An existing adapter is kept, so a view rebuilt on return from the back stack reuses it
        // instead of starting empty.
        w.adapter = w.adapter ?: w.createAdapter()
        // A RecyclerView lays out nothing without a layout manager.
        w.recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        w.recyclerView?.adapter = w.adapter
        // Runs last, once the swipe layout, the recycler view and the adapter are all set.
        w.initAdditional()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // vnořený fragment (např. detail v mapě) navigaci nemění
        if (parentFragment == null) prepareNavigation(requireActivity())
        // Runs on every view creation, including returns from the back stack, after the toolbar
        // has been set.
        w.loadData()
    }

    /**
     * Toolbar a spodní navigace pro tuto obrazovku.
     */
    open fun prepareNavigation(activity: FragmentActivity) {
        // Does nothing when rootNavigation is false or the host is not MainActivity.
        if (rootNavigation) (activity as? MainActivity)?.run {
            // The back arrow shows only while the back stack has entries: 1 after navigate from
            // the dashboard, 0 after rebuild.
            showToolbar(sectionColor, sectionTitle, parentFragmentManager.backStackEntryCount > 0)
            handleBottomNavigation(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Kept so that createMenuItem can add to it later.
        this.menu = menu
    }

    /**
     * Přidá do toolbaru položku s ikonou.
     */
    fun createMenuItem(title: String, icon: Drawable?, contentDescription: String? = null, onAction: () -> Unit): MenuItem? =
            menu?.add(title)?.apply {
                // Reached only once the options menu exists; until then the method returns null.
                setIcon(icon)
                MenuItemCompat.setContentDescription(this, contentDescription)
                // Always shown on the toolbar, never moved into the overflow.
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // Returning true marks the click as handled.
                setOnMenuItemClickListener { onAction(); true }
            }
}
