/*
 * End-to-end Robolectric tests of section lists as a user drives them. setUp starts a local
 * CityServer, points the links in lists.xml at it, imports that feed off the main thread and
 * starts MainActivity. open() then shows a section by guid through SchemeHandler. Helpers find
 * views by their text, tap the nearest ancestor with a click listener, run toolbar menu items and
 * wait until some text appears. Each test then works through search, the filter dialog, sorting,
 * swipe delete, the map switch or a feed update, and reads the visible texts after each step. The
 * server is closed after every test.
 */
package cz.jalmevel.cityguide

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SectionViewPagerFragment
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityserver.CityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Section lists: feeds/lists.xml opened in MainActivity as the app opens sections. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ListsTest {
    /**
     * A fresh server per test, closed in tearDown.
     */
    private lateinit var server: CityServer
    /**
     * The imported sections by guid, so tests can open one by its number.
     */
    private lateinit var sections: Map<Long, SectionFull>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = startServer()
        // The stored feed carries the placeholder "SERVER/". Rewriting it makes every link inside
        // point at this test server.
        server.feeds["lists.xml"] = server.feeds.getValue("lists.xml").replace("SERVER/", server.url)
        // offMain runs the import away from the main thread. The !! fails the test if the import
        // yields null.
        sections = offMain { CityguidePreparatorRepository.importFeed(server.url + "feeds/lists.xml") }!!.sections.associateBy { it.guid }
        activity = startMainActivity()
    }

    @After
    fun tearDown() = server.close()

    /** Opens the section through the "section" authority of its url. */
    private fun open(guid: Long, waitFor: String) {
        // getSectionFragment yields null when it cannot map the section's url, and the !! turns
        // that into a test failure.
        activity.open(SchemeHandler.getSectionFragment(sections.getValue(guid).toBrief())!!)
        waitShown(waitFor)
    }

    /**
     * The view of the fragment now on screen. It changes whenever a new screen opens, so it is
     * read fresh each time.
     */
    private val view get() = activity.screen!!.requireView()
    private val shown get() = view.texts()
    private fun waitShown(text: String) = waitFor(text) { text in shown }


    /**
     * Matches the whole text exactly and throws when no TextView shows it.
     */
    private fun View.row(text: String): View = find(TextView::class.java).first { it.text.toString() == text }

    /** Taps the row showing [text]: the nearest view that listens to clicks. */
    private fun View.tap(text: String) {
        var v = row(text)
        // The matched text is often a child of the clickable row, so the walk goes up the parents
        // until one has a listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        settle()
    }

    /**
     * Settling first lets the toolbar menu be inflated before it is searched.
     */
    private fun menu(title: String) {
        settle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title } as MenuItemImpl).invoke()
        settle()
    }

    private fun filterDialog(): View {
        menu("Filtr")
        // The tag ends in 400, the only section whose filter dialog these tests open.
        return (activity.screen!!.childFragmentManager.findFragmentByTag("dialog_filtering_400") as DialogFragment).dialog!!.window!!.decorView
    }

    /**
     * Going to a detail and back recreates the list's view. Tests use this to check that filters,
     * chips and swipe still work on the new view.
     */
    private fun detailAndBack(title: String) {
        view.tap(title)
        waitFor("detail") { activity.screen is DetailFragment }
        activity.onBackPressed()
        waitFor("back") { activity.screen is ListFragmentFinal && activity.screen!!.view != null }
    }

    @Test
    fun sectionListsItemsSubsectionsAndHeadersWithoutHiddenAndPassed() {
        // Skryté (hidden) and Proběhlé (passed) are in the feed but are filtered out of the
        // expected order.
        open(400, "Koncert")
        // items in the default sort (the first SORT option: date), the subsection, the header with its children
        assertEquals(listOf("Divadlo", "Bazén", "Podsekce", "Záhlaví", "Vnořená", "Koncert"),
                shown.filter { it in "Divadlo Bazén Skryté Proběhlé Podsekce Záhlaví Vnořená Koncert".split(" ") })
        // BUBBLE_COUNT: the section is read now
        assertTrue(System.currentTimeMillis() - CityguidePrefs.getItemCountShowDate(400).time < 60_000)
    }

    @Test
    fun itemTapOpensPagerInAktualityAndDetailElsewhere() {
        // Section 500 opens a pager on tap instead of a detail.
        open(500, "První")
        view.tap("První")
        val pager = view.findViewById<ViewPager2>(R.id.pager)
        assertEquals(1, pager.currentItem) // Druhá, První, Třetí
        // The next button moves forward exactly one page.
        view.findViewById<View>(R.id.imgNext).performClick()
        assertEquals(2, pager.currentItem)

        open(400, "Bazén")
        view.tap("Bazén")
        waitFor("detail") { activity.screen is DetailFragment }
        // The detail takes the colour of the section it was opened from.
        assertEquals(Color.parseColor("#2e7d32"), (activity.screen as DetailFragment).sectionColor)
    }

    @Test
    fun searchAndFilterDialogWithChipsKeptPerSection() {
        open(400, "Bazén")
        // Upper-case "BAZ" still finds Bazén, so the search ignores case.
        view.find(EditText::class.java).first().setText("BAZ")
        waitFor("search") { "Divadlo" !in shown && "Bazén" in shown }
        // Clearing the search restores the full list.
        view.find(EditText::class.java).first().setText("")
        waitShown("Divadlo")

        val dialog = filterDialog()
        // The date fields Od and Do come before the filter options in the dialog.
        assertEquals(listOf("Od", "Do", "Sport", "Plavání", "Kultura"), dialog.texts().filter { it in "Od Do Sport Plavání Kultura".split(" ") })
        // Besides filtering, checking Kultura adds a chip with its name to the list screen.
        dialog.tap("Kultura")
        waitFor("filtered") { "Bazén" !in shown && "Divadlo" in shown && "Kultura" in shown }

        // back from a detail the chips still follow the filter
        detailAndBack("Divadlo")
        // Plavání is all of Sport, so the chip names Sport
        filterDialog().tap("Plavání")
        // With Plavání checked as well as Kultura, Bazén shows again.
        waitFor("chips") { "Bazén" in shown && "Sport" in shown }

        // kept per section: a new screen of the section starts filtered
        open(400, "Divadlo")
        // Both chips and the Bazén row come back on a fresh screen, because the selection is
        // stored for section 400.
        waitFor("filtered again") { listOf("Kultura", "Sport", "Bazén").all { it in shown } }
    }

    @Test
    fun dateRangeFromTheFilterDialog() {
        open(400, "Divadlo")
        val dialog = filterDialog()
        // The first EditText is the Od field, and clicking it opens a DatePickerDialog.
        dialog.find(EditText::class.java).first().performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at 0, so 4 is May.
            updateDate(2099, 4, 3)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // from 3 May 2099: Bazén ended the day before; Divadlo has no end and Koncert no date, so they stay
        waitFor("range") { "Bazén" !in shown && "Divadlo" in shown && "Koncert" in shown }
        // The chosen day shows in the dialog formatted as dd.MM.yyyy.
        assertTrue("03.05.2099" in dialog.texts())
    }

    @Test
    fun sortDialogAndHeaderSelect() {
        open(400, "Divadlo")
        menu("Řadit")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1) // Podle názvu
        // indexOf gives -1 when Bazén is missing, which falls outside the range, so the check also
        // requires Bazén to be shown.
        waitFor("by title") { shown.indexOf("Bazén") in 0 until shown.indexOf("Divadlo") }

        view.find(Spinner::class.java).single().setSelection(1) // Záhlaví
        // Picking the header keeps only what lies under it: the items and the subsection outside
        // it disappear.
        waitFor("header only") { "Bazén" !in shown && "Podsekce" !in shown && "Koncert" in shown }
    }

    @Test
    fun swipeDeletesWithUndoAlsoAfterComingBack() {
        open(400, "Bazén")
        // Calls the private callback's onSwiped directly, reached by reflection, instead of
        // simulating a drag gesture.
        fun swipe(title: String) {
            val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
            val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
            val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
            var row = rv.row(title)
            // getChildViewHolder needs the RecyclerView's direct child, not the TextView inside
            // the row.
            while (row.parent !== rv) row = row.parent as View
            callback.onSwiped(rv.getChildViewHolder(row), ItemTouchHelper.LEFT)
            settle()
        }
        swipe("Bazén")
        assertTrue("Bazén" !in shown)
        // The snackbar's action is the undo that brings the item back.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        settle()
        assertTrue("Bazén" in shown)

        // After the list view is recreated, the swipe helper must be attached again for this
        // second swipe to work.
        detailAndBack("Divadlo")
        swipe("Divadlo")
        assertTrue("Divadlo" !in shown)
    }

    @Test
    fun mapSwitchOpensTheSectionMapWithItsItems() {
        open(400, "Bazén")
        menu("Zobrazit na mapě")
        waitFor("map") { activity.screen is SectionMapFragment }
        // The map receives the guids of items from the whole section, including ones under the
        // subsection and the header.
        assertTrue(activity.screen!!.requireArguments().getLongArray(SectionMapFragment.ITEM_GUIDS)!!.toList().containsAll(listOf(4001L, 4004L, 4201L)))
    }

    @Test
    fun updateImportsOnOpenAndOnPullWithEmptyTextMeanwhile() {
        // Without the update feed on the first open, the section has nothing yet and shows its
        // empty text.
        val update = server.feeds.remove("lists-update.xml")!!
        open(430, "Zatím nic")
        server.feeds["lists-update.xml"] = update
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitShown("Nová zpráva")
        // The spinner must stop once the import has finished.
        waitFor("spinner off") { !swipe.isRefreshing }

        // Changing the served feed and opening the section again shows that each open imports
        // again.
        server.feeds["lists-update.xml"] = update.replace("Nová", "Jiná")
        open(430, "Jiná zpráva")
    }
}
