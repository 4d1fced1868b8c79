/*
 * Base for a screen that lists widgets in a RecyclerView with optional pull-to-refresh. Subclasses
 * supply the adapter and optional hooks. showLoading and hideLoading drive the refresh spinner and
 * do nothing until swipeLayout is set.
 */
package cz.jalmevel.et_kutils.widgetBase

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Seznam widgetů obrazovky; fragment nastaví [recyclerView] a [swipeLayout], pak zavolá
 * [createAdapter], [initAdditional] a [loadData].
 */
abstract class BaseWidgetProvider2 {

    var adapter: MyDynamicWidgetRecyclerAdapter? = null
    var recyclerView: RecyclerView? = null
    private var onRefresh: (() -> Unit)? = null

    /**
     * Obnovení tažením je zapnuté, jen když ho obrazovka chce ([swipeToRefresh], i před vytvořením view).
     */
    var swipeLayout: SwipeRefreshLayout? = null
        set(value) {
            field = value
            // Without a callback the gesture is disabled; the listener reads onRefresh at pull
            // time, so a later callback replaces it.
            value?.isEnabled = onRefresh != null
            value?.setOnRefreshListener { onRefresh?.invoke() }
        }

    abstract fun createAdapter(): MyDynamicWidgetRecyclerAdapter

    open fun initAdditional() {
    }

    open fun loadData() {
    }

    fun showLoading() {
        swipeLayout?.isRefreshing = true
    }

    fun hideLoading() {
        swipeLayout?.isRefreshing = false
    }

    /**
     * Zapne obnovení tažením dolů.
     */
    fun swipeToRefresh(onRefresh: () -> Unit) {
        this.onRefresh = onRefresh
        // Self-assignment reruns the setter, so a layout that is already attached is enabled now;
        // if none is attached yet, the setter applies the callback when one is.
        swipeLayout = swipeLayout
    }
}
