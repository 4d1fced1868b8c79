/*
 * Shows a list of items that MpItemsViewModel loads for the slug passed in the fragment arguments,
 * and lets the user filter the list or create a new item. newInstance stores the slug, title and
 * user-list flag as arguments. refresh posts the slug to the view model, whose filteredItems reach
 * showData, which rebuilds the widgets and diffs them into the adapter. The options menu observes
 * basicConf to place the add button and filterConf to wire the filter item. The add button checks
 * whether the configuration requires login before it opens the create screen.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPActionType
import cz.jalmevel.cityguide.model.MPAuthorizationType
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.MpItemsViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class MPListFragment: SectionWidgetFragment(), MpItemsViewModelInterface {

    companion object {

        const val SLUGNAME = "SLUGNAME"
        const val IS_USER_LIST = "IS_USER_LIST"
        const val FRAGEMNT_TITLE = "FRAGEMNT_TITLE"

        fun newInstance(
            slugname: String?,
            fragmentTitle: String?,
            isUserList: Boolean = false
        ): MPListFragment = MPListFragment().apply {
            arguments = Bundle().apply {
                putString(SLUGNAME, slugname)
                putBoolean(IS_USER_LIST, isUserList)
                putString(FRAGEMNT_TITLE, fragmentTitle)
            }
        }
    }

    var fabAdd: FloatingActionButton? = null
    var fabMyList: FloatingActionButton? = null

    /**
     * Created lazily so the provider is only asked once the fragment is in use; the model is
     * scoped to this fragment.
     */
    override val mpItemsViewModel: MpItemsViewModel by lazy {
        ViewModelProvider(this).get(MpItemsViewModel::class.java)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // The cast is safe, so a host that is not MainActivity keeps its bottom navigation
        // unchanged.
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing title becomes an empty string.
        sectionTitle = arguments?.getString(FRAGEMNT_TITLE) ?: ""

        // Observers below use the fragment's own lifecycle, so they are registered once per
        // fragment, not once per view.
        w.swipeToRefresh { refresh() }
        refresh()

        mpItemsViewModel.loading?.observe(this, { w.swipeLayout?.isRefreshing = it })
        mpItemsViewModel.filteredItems.observe(this, { showData(it) })
        mpItemsViewModel.error?.observe(this, { showError() })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(Menu.NONE, R.id.action_filter, Menu.NONE, R.string.filter)

        // Observed with the view's lifecycle; a rebuilt menu replaces the observer. addFab reuses a
        // button that is still attached, so repeated emissions do not add duplicates.
        mpItemsViewModel.basicConf.removeObservers(viewLifecycleOwner)
        mpItemsViewModel?.basicConf?.observe(viewLifecycleOwner, { conf ->
            fabAdd = addFab(requireContext(), fabAdd, 0, { clickCreateItem() }, null)
            // Hide the add button when the configuration offers no add action
            fabAdd?.visibility =
                if (conf?.actionsAvailable?.none { it?.actionType == MPActionType.ADD } == true)
                    View.GONE
                else
                    View.VISIBLE
        })
        mpItemsViewModel.filterConf.removeObservers(viewLifecycleOwner)
        mpItemsViewModel.filterConf?.observe(viewLifecycleOwner, {
            // The filter item gets its click handler only after filterConf has emitted at least
            // once.
            menu.findItem(R.id.action_filter)?.setOnMenuItemClickListener {
                showFilterDialog()
                true
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Posts the slug again after the activity is created, in addition to the post made in
        // onCreate.
        refresh()
    }

    fun showError() {
    }

    fun showData(items: List<MPItem>?) {
        val widgetList = MyDynamicWidgetListModel()

        items?.forEach {
            // The click reads basicConf and filterConf when the user taps, not when the list is
            // built. updateDate serves as the diff hash, so an item is rebound when its update
            // date changes.
            widgetList.add(W.listItemWidgetFromMpItem(it, {
                navigator?.navigate(MpItemDetailFragment.newInstance(it, mpItemsViewModel.basicConf.value, mpItemsViewModel.filterConf.value))
            }).also { wi -> wi.hashForDiff = it.updateDate })
        }

        // The adapter matches old and new widgets by their id string and updates only what
        // differs.
        w.adapter?.updateDataUsingDiffByIdStr(widgetList)
    }

    fun refresh() {
        arguments?.getString(SLUGNAME)?.also {
            // postValue delivers on the main thread later. Without a slug argument nothing is
            // posted.
            mpItemsViewModel.slugname.postValue(it)
        }
    }

    internal fun showFilterDialog() {
        val ft = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("dialog_mp_filter")
        // A dialog already added under this tag blocks a second one, for example after a double
        // tap.
        if (prev != null) {
            return
        }
        // Create and show the dialog.
        val newFragment = MPFilterDialogFragment.newInstance()
        val lp = WindowManager.LayoutParams()
        val window: Window? = newFragment.dialog?.window
        if (window != null) {
            lp.copyFrom(window.attributes)
            // The width is 60 percent of the screen: 1080 px gives 648 px.
            lp.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // With no window the safe call skips this, and the dialog keeps its default size.
        newFragment.dialog?.window?.setAttributes(lp)

        newFragment.show(ft, "dialog_mp_filter")
    }


    fun addFab(context: Context, fabSource: FloatingActionButton?, position: Int = 0, clickFunc: () -> Unit, srcIcon: Int?): FloatingActionButton? {
        var fab = fabSource
        val container = requireActivity().findViewById<CoordinatorLayout?>(cz.jalmevel.et_kutils.R.id.containerCoordinatorLayout)
        // A button that is not attached to the current container is recreated
        if (fab?.parent != container) {
            fab = null
        }

        if (fab == null) {
            // Inflated without a parent, so the layout parameters come from the container when
            // addView runs.
            fab = LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null) as? FloatingActionButton

            container?.addView(fab)

            val param = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            param?.gravity = Gravity.BOTTOM or Gravity.RIGHT
            // The position stacks buttons upward: 0 gives 16 dp and 1 gives 86 dp.
            param?.bottomMargin = 16.dp + position * 70.dp
            param?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            param?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            param?.width = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            param?.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT

            // Without srcIcon the button keeps the icon from its layout.
            if (srcIcon != null) {
                fab?.setImageResource(srcIcon)
            }

            // Assigned back so the changed margins and gravity take effect.
            fab?.layoutParams = param

            fab?.setOnClickListener {
                clickFunc()
            }
        }

        return fab
    }

    fun clickCreateItem() {
        // Login is required only when the first ADD action asks for it. A null configuration or
        // action list counts as not required.
        val loginRequired = mpItemsViewModel?.basicConf?.value?.actionsAvailable?.first { it?.actionType == MPActionType.ADD }?.authorizationType == MPAuthorizationType.LOGIN_REQUIRED
        if (loginRequired) {
            // Without a context nothing happens. Otherwise createItem runs either after login or
            // at once.
            this.context?.let { FirebaseAuthUtils.showLoginOrDoFunc(it, this::createItem, navigator) }
        }
        else {
            createItem()
        }
    }

    fun createItem() {
        // Nothing happens until filterConf holds a value.
        val conf = mpItemsViewModel?.filterConf?.value ?: return
        this.navigator?.let { nav ->
            val mpSlugname = arguments?.getString(SLUGNAME) ?: ""
            // The title prefixes the lowercased fragment title, so "Akce" gives "Nová akce".
            nav.navigate(MpItemCreateFragment.newInstance(
                conf,
                mpSlugname = mpSlugname,
                mpTitle = "Nová ${arguments?.getString(FRAGEMNT_TITLE).orEmpty().lowercase()}",
                basicConf = mpItemsViewModel?.basicConf?.value)
            )
        }
    }
}
