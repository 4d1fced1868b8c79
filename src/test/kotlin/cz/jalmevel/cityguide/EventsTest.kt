/*
 * Imports events.xml from a local CityServer after turning its relative day markers into real
 * dates. It then opens sections by guid and checks the events screen, its date range and tag
 * filters, the noticeboard, search and pure text pages. setUp keeps the imported sections by guid,
 * and open() builds each screen from one of them through SchemeHandler. The helpers read texts
 * from the current screen's view and settle the looper after each click. range() drives the
 * toolbar filter dialog and the date picker it opens.
 */
package cz.jalmevel.cityguide

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ItemListFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityserver.CityServer
import cz.jalmevel.et_kutils.addXdays
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap

/** Events, noticeboard, search and text pages: feeds/events.xml, "D+n" being today + n days. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class EventsTest {
    private lateinit var server: CityServer
    private lateinit var sections: Map<Long, SectionFull>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server = startServer()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        server.feeds["events.xml"] = server.feeds.getValue("events.xml")
                .replace(Regex("D([+-]\\d+)")) { day.format(Date().addXdays(it.groupValues[1].toInt())) }
        // The import runs off the main thread and must return a result. Its sections are kept by
        // guid for open().
        sections = offMain { CityguidePreparatorRepository.importFeed(server.url + "feeds/events.xml") }!!.sections.associateBy { it.guid }
        activity = startMainActivity()
    }

    /** The preferences outlive a test: the favourite and the tag filters are undone. */
    @After
    fun tearDown() {
        CityguidePrefs.removeFavoriteItem(7003)
        CityguidePrefs.setNewEventsFilter(TreeMap())
        server.close()
    }

    private fun open(guid: Long, waitFor: String? = null) {
        // SchemeHandler must return a fragment for the section's brief; the !! fails the test
        // otherwise.
        activity.open(SchemeHandler.getSectionFragment(sections.getValue(guid).toBrief())!!)
        waitFor?.let { waitShown(it) }
    }

    /**
     * Re-read on each use, so after navigation the helpers see the new screen's view.
     */
    private val view get() = activity.screen!!.requireView()
    private val shown get() = view.texts()
    private fun waitShown(text: String) = waitFor(text) { text in shown }
    /**
     * Keeps only the texts named in the comma list, in screen order and with repeats. For example,
     * the two "1" counts of the long-term and important rows are both kept.
     */
    private fun shown(words: String) = shown.filter { it in words.split(",") }


    /**
     * The row is the label's direct parent, where R.id.eventsFilterCount and the cancel button are
     * looked up.
     */
    private fun row(text: String): View = view.find(TextView::class.java).first { it.text.toString() == text }.parent as View

    /**
     * Climbs to the nearest parent with a click listener, as a tap on a label inside a row would
     * reach it, then settles the looper.
     */
    private fun View.click() {
        var v = this
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        settle()
    }

    private fun tap(text: String) = view.find(TextView::class.java).first { it.text.toString() == text }.click()

    private fun back(screen: String) {
        activity.onBackPressed()
        waitShown(screen)
    }

    /** The calendar icon's dialog: sets the "Od" (0) or "Do" (1) day to today + [days]. */
    private fun range(row: Int, days: Int) {
        // Settles first so the toolbar menu of the current screen is in place before "Filtr" is
        // looked up.
        settle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "Filtr" } as MenuItemImpl).invoke()
        settle()
        // The filter dialog is a DialogFragment in the screen's child fragment manager, under the
        // tag "events_filter_dialog".
        val dialog = activity.screen!!.childFragmentManager.findFragmentByTag("events_filter_dialog") as DialogFragment
        // Clicking the EditText at the given index opens a DatePickerDialog, which becomes the
        // latest dialog.
        dialog.dialog!!.window!!.decorView.find(EditText::class.java)[row].performClick()
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar.MONTH is zero-based, the same as the month that DatePickerDialog.updateDate
            // expects, so it is passed on unchanged.
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Only the date picker is confirmed; the filter dialog is then dismissed and the list
        // rebuild is settled.
        dialog.dismiss()
        settle()
    }

    /**
     * The words the events tests look for, including the counts 0 to 3. shown(events) reduces a
     * screen to these.
     */
    private val events = "Festival,Dlouhodobé,Důležité,+ Přidat filtr,Dnes,Zítra,Pozítří,Déle,Trh,Koncert,Divadlo,Týden,Výstava,Bez data,Proběhlá,Žádné akce,0,1,2,3"

    @Test
    fun eventsScreenGroupsDatedEventsByDayAndKeepsLongTermInItsRow() {
        // "Déle" is the heading of the last day group, so waiting for it waits for the whole list.
        open(700, "Déle")
        // slider (highlighted), the long-term and important rows with counts, then the day groups:
        // Výstava spans 33 days (long-term), Týden 5½ days (dated); no undated or passed events
        assertEquals(listOf("Festival", "Dlouhodobé", "1", "Důležité", "1", "+ Přidat filtr", "Dnes", "Trh", "Zítra", "Koncert",
                "Pozítří", "Divadlo", "Déle", "Týden", "Festival"), shown(events))

        // the calendar: up to tomorrow
        range(1, 1)
        // Divadlo is on the day after tomorrow, so it leaves once the end of the range is
        // tomorrow.
        waitFor("range") { "Divadlo" !in shown }
        assertEquals(listOf("Dlouhodobé", "1", "Důležité", "1", "+ Přidat filtr", "Dnes", "Trh", "Zítra", "Koncert"), shown(events))
    }

    @Test
    fun rowsOpenTheirEventsFromMemoryAndTheCalendarLimitsThem() {
        open(700, "Déle")
        tap("Dlouhodobé")
        // The long-term row opens a NewEventsFragment that gets its items from memory, so it must
        // carry that argument; Výstava is its only event.
        waitFor("long-term") { (activity.screen as NewEventsFragment).arguments!!.containsKey(NewEventsFragment.BUNDLE_ITEMS_FROM_MEMORY) && "Výstava" in shown }
        assertEquals(listOf("Výstava"), shown(events))
        back("Déle")
        tap("Festival")
        // A tap on the slider's Festival opens a NewEventsFragment titled after the slide.
        waitFor("slide") { activity.screen.let { it is NewEventsFragment && it.sectionTitle == "Festival" } && "Festival" in shown }
        back("Déle")
        tap("Důležité")
        waitShown("Koncert")
        // The important events screen puts the count into its toolbar title.
        assertEquals("Důležité akce (1)", activity.findViewById<Toolbar>(R.id.toolbar).title)
        // A range starting at today + 2 leaves nothing in the important list, whose only event is
        // Koncert.
        range(0, 2)
        waitShown("Žádné akce")
        assertEquals(listOf("Žádné akce"), shown(events))
        // a new "Do" day rebuilds the list once, however often "Od" changed before
        val rebuilds = ShadowToast.shownToastCount()
        range(1, 5)
        assertEquals(rebuilds + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun tagFilterCountsDatedEventsAndItsCancelForgetsIt() {
        open(700, "Déle")
        tap("+ Přidat filtr")
        // The tag choices come as an AlertDialog list, sorted by name.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("hudba", "kultura", "trhy"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Position 1 is "kultura", added as a filter row.
        list.performItemClick(null, 1, 1L)
        waitShown("kultura")
        // Divadlo, Výstava (long-term), Týden; not the undated or the passed one
        assertEquals("3", row("kultura").findViewById<TextView>(R.id.eventsFilterCount).text)
        // The chosen tag is also stored in the preferences, which is why tearDown clears them.
        assertEquals(setOf("kultura"), CityguidePrefs.getNewEventsFilter()!!.keys)

        // The row's cancel button removes the filter from the screen and from the preferences.
        row("kultura").findViewById<View>(R.id.eventsFilterCancel).performClick()
        waitFor("removed") { "kultura" !in shown }
        assertEquals(setOf<String>(), CityguidePrefs.getNewEventsFilter()!!.keys)
        // Reopening the section shows that the removal was stored and not just hidden.
        open(700, "Déle")
        assertTrue("kultura" !in shown)
    }

    @Test
    fun noticeboardShowsNewsThreeComingEventsInOrderAndFavourites() {
        // Makes 7003 a favourite, so the noticeboard shows a favourites block; tearDown undoes it.
        CityguidePrefs.addFavoriteItem(7003)
        open(730, "Divadlo")
        // Only the first three of the five dated upcoming events are shown, in date order. The
        // undated event is never listed.
        assertEquals(listOf("Aktuality", "Nová zpráva", "Starší zpráva", "Nadcházející akce", "První", "Druhá", "Třetí", "Oblíbené", "Divadlo"),
                shown("Aktuality,Nová zpráva,Starší zpráva,Nadcházející akce,První,Druhá,Třetí,Čtvrtá,Pátá,Nedatovaná,Oblíbené,Divadlo"))

        // The label on the right of the upcoming events header opens the full list.
        row("Nadcházející akce").findViewById<View>(R.id.headerRightLabel).click()
        waitFor("all events") { activity.screen is ItemListFragment && "Pátá" in shown }
        // The full list holds all five dated events in order and still leaves out the undated one.
        assertEquals(listOf("První", "Druhá", "Třetí", "Čtvrtá", "Pátá"), shown("První,Druhá,Třetí,Čtvrtá,Pátá,Nedatovaná"))
        tap("Čtvrtá")
        waitFor("detail") { activity.screen is DetailFragment }
    }

    @Test
    fun searchListsHitsOfAllItemsAndOpensOne() {
        // Search is opened without waiting for any text, since it starts with an empty box.
        open(740)
        val box = view.find(EditText::class.java).first()
        // Setting the text alone starts the search. The hit for "mostu" is a news item, showing
        // that all item types are searched.
        box.setText("mostu")
        waitShown("Nová zpráva")
        box.setText("xyz")
        waitShown("Nic nenalezeno")
        box.setText("konc")
        waitShown("Koncert")
        tap("Koncert")
        waitFor("detail") { activity.screen is DetailFragment }
    }

    @Test
    fun pureBlockShowsBlocksElseHtmlElseItsTexts() {
        // Section 750 has blocks and html, and the blocks win. The next sections fall back to
        // html, then to their texts, which say there is no formatted text or no data.
        open(750, "z bloků")
        assertTrue("z html" !in shown)
        open(751, "z html")
        open(752, "Žádný formátovaný text")
        open(753, "Žádná data")
    }
}
