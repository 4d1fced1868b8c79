/*
 * Hosts every screen: fragments replace one another in R.id.container through the shared
 * navigator, which fragments and deeplinks both use. Tab sections come from the view model's
 * sectionsTabbar. The observer stores them in tabSections and rebuilds the menu, and the selection
 * listener maps a menu item id back to that list. showBottomNavigation remembers the last request,
 * so the bar's visibility can be applied again once sections arrive.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.viewModel.CityguideViewModel
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.visible

/**
 * Jediná aktivita: toolbar, kontejner obrazovek a spodní navigace sekcí tab baru. Začíná
 * dashboardem; extra DEEPLINK_ITEM_* (z notifikací) otevře položku, url nebo zprávu.
 */
class MainActivity : AppCompatActivity() {

    val navigator = NavigationController { this }

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val bottomNavigation by lazy { findViewById<BottomNavigationView>(R.id.bottomNavigation) }
    private var tabSections: List<SectionFull> = emptyList()
    private var showBottomNavigation = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        // Runs only on a fresh start; after recreation the fragment manager restores the previous
        // screens, which a replace here would discard.
        if (savedInstanceState == null) getFragmentX(R.string.dashboard_default_class)?.let {
            supportFragmentManager.beginTransaction().replace(R.id.container, it).commit()
        }
        // Menu item ids are indices into tabSections, so getOrNull ignores an id from an outdated
        // menu; picking a tab opens its section as a new root.
        bottomNavigation.setOnNavigationItemSelectedListener { menuItem ->
            tabSections.getOrNull(menuItem.itemId)?.let { navigator.rebuild(it.toBrief()) }
            true
        }
        // Keeps at most five sections, the most a BottomNavigationView accepts, and a null list
        // empties the menu.
        ViewModelProviders.of(this).get(CityguideViewModel::class.java).sectionsTabbar.observe(this, Observer { sections ->
            tabSections = sections.orEmpty().take(5)
            bottomNavigation.menu.clear()
            tabSections.forEachIndexed { i, s -> bottomNavigation.menu.add(0, i, i, s.title).icon = Icon(s.iconUrl).drawable }
            // Applies the last requested visibility again now that tabSections may be non-empty; a
            // screen that asked for the bar before the data arrived gets it here.
            handleBottomNavigation(showBottomNavigation)
        })
        // plovoucí tlačítka patří obrazovce, která je přidala
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            // Fires only for fragments of the activity's own manager, not nested ones.
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                // Children are collected before any is removed, so removing does not shift the
                // indices being read.
                findViewById<ViewGroup>(R.id.containerCoordinatorLayout).run {
                    (childCount - 1 downTo 0).map { getChildAt(it) }.filterIsInstance<FloatingActionButton>().forEach { removeView(it) }
                }
            }
        }, false)
        handleDeeplink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent, not the one that started the
        // activity.
        setIntent(intent)
        handleDeeplink(intent)
    }

    private fun handleDeeplink(intent: Intent) {
        val guid = intent.getLongExtra(DEEPLINK_ITEM_GUID, 0L)
        val url = intent.getStringExtra(DEEPLINK_ITEM_URL)
        val title = intent.getStringExtra(DEEPLINK_ITEM_TITLE)
        val body = intent.getStringExtra(DEEPLINK_ITEM_BODY)
        // Only one action runs, in this order: a positive guid, then a url, then a dialog. A
        // missing guid reads as 0, so an intent with guid 7 and a url opens only the detail.
        when {
            guid > 0 -> navigator.navigateToDetail(itemGuid = guid)
            url != null -> openUrl(url)
            title != null || body != null -> AlertDialog.Builder(this).setTitle(title).setMessage(body)
                    .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    /**
     * Url cityguide:// nebo webová adresa: speciální odkazy obslouží SchemeHandler, jinak se otevře obrazovka.
     */
    fun openUrl(url: String) {
        // A url that throws while parsing, or parses to null, is ignored.
        val parsed = try { SchemeHandler.parseUrl(url) } catch (e: Exception) { null } ?: return
        if (!SchemeHandler.handleSpecials(parsed, navigator)) {
            SchemeHandler.getSectionFragment(null, parsed)?.let { navigator.navigate(it) }
        }
    }

    fun showToolbar(color: Int = getETColor(R.color.primaryEtColor), title: String?, showBack: Boolean = false) {
        // mapa si mohla nastavit vlastní toolbar
        setSupportActionBar(toolbar)
        toolbar.visible(true)
        toolbar.setBackgroundColor(color)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
    }

    fun hideToolbar() = toolbar.visible(false)

    fun handleBottomNavigation(show: Boolean) {
        showBottomNavigation = show
        // The bar stays hidden while there are no tab sections, even when show is true.
        bottomNavigation.visible(show && tabSections.isNotEmpty())
    }

    fun showWebView(url: String) = ChromeTabUtils.launch(url, getETColor(R.color.primaryEtColor), this)

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as the back button and pops the navigator's back stack.
        onBackPressed()
        return true
    }
}
