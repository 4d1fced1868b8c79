/*
 * Robolectric tests that check, below the screens, three parts of the list logic: the filter tree
 * built from a section's FILTER control, the order each sort gives, and which items the date rules
 * keep. section() wraps a small XML fragment in a one-section feed and reads it with FeedParser.
 * Each test then feeds the parsed section to FilterParser, to an ItemFilterTreeX, or to a
 * ListItemMediatorLiveData built in titles(). check() flips a rendered row or header the way a tap
 * on its checkbox would. Live data results are read only after they are observed and idle() lets
 * queued work finish.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.FeedParser
import cz.jalmevel.cityguide.widget.FilterHeaderWidgetX
import cz.jalmevel.cityguide.widget.FilterRowWidgetX
import cz.jalmevel.et_kutils.appContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The rules under the section lists: the filter tree, the sorts and the date rules of ListItemMediatorLiveData. */
@RunWith(RobolectricTestRunner::class)
class ListsRulesTest {

    /**
     * The section always gets guid 1, which later shows up in the preference key
     * "1_selected_options". single() fails the test unless exactly one section is parsed.
     */
    private fun section(xml: String): SectionFull =
            FeedParser.parse("<feed><section guid=\"1\">$xml</section></feed>".byteInputStream()).sections.single()

    // a second level before any first one is dropped
    private val tree = """<control type="FILTER"><option value="Sirotek" type="2"/>
        <option value="Druh" type="1" iosPredicate="And"/><option value="Sport" type="2"/><option value="Plavani" type="3"/>
        <option value="Beh" type="3"/><option value="Kultura" type="2"/>
        <option value="Mesto" type="1"/><option value="Praha" type="2"/><option value="Brno" type="2"/></control>"""
    /**
     * The tags differ in case from the option values ("plavani", "PRAHA" against "Plavani",
     * "Praha"), so the matching tests below pass only if tags are compared without regard to case.
     * i3 has no city tag at all.
     */
    private val tagged = """<item guid="1" title="i1"><attribute type="TAG" value="plavani"/><attribute type="TAG" value="PRAHA"/></item>
        <item guid="2" title="i2"><attribute type="TAG" value="kultura"/><attribute type="TAG" value="brno"/></item>
        <item guid="3" title="i3"><attribute type="TAG" value="beh"/></item>"""

    /**
     * Only first-level nodes print their type, and children nest in parentheses, so a root prints
     * as "Mesto OR(Praha(),Brno())".
     */
    private fun FilterX.dump(): String = text + (if (level == FilterLevel.FIRST) " $type" else "") + children.joinToString(",", "(", ")") { it.dump() }

    /**
     * Sirotek (type 2 before any type 1) is absent. Druh with iosPredicate="And" becomes an AND
     * root, and Mesto without it becomes OR. Type 3 options nest under the type 2 option before
     * them.
     */
    @Test
    fun parserBuildsThreeLevelsUnderAndOrRoots() = assertEquals(listOf("Druh AND(Sport(Plavani(),Beh()),Kultura())", "Mesto OR(Praha(),Brno())"),
            FilterParser.parse(section(tree).controls.single().options).map { it.dump() })

    /**
     * Invokes the first matching row's or header's checked listener with a null button.
     * firstNotNullOf throws when no widget carries that text.
     */
    private fun ItemFilterTreeX.check(text: String, on: Boolean = true) = renderToWidgets().firstNotNullOf {
        (it as? FilterRowWidgetX)?.takeIf { it.rowText == text }?.onCheckedChanges ?: (it as? FilterHeaderWidgetX)?.takeIf { it.headerText == text }?.onCheckedChanges
    }.onCheckedChanged(null, on)

    @Test
    fun ignoreNotUsedHidesOnlyTheUnusedValuesOfATwoLevelTree() {
        val cities = """<control type="FILTER"><option value="Mesto" type="1"/><option value="Praha" type="2"/>
            <option value="Plzen" type="2"/><option value="Brno" type="2"/></control>"""
        // No tagged item names Plzen, so only it is hidden. Every widget is cast to
        // FilterRowWidgetX, so this two-level render is expected to hold no header.
        val live = ItemFilterTreeX.asLiveData(listOf(section(cities + tagged)), FilterTreeSettings().apply { ignoreNotUsed = true })
        // The live data computes only while it has an observer, and idle() lets that work finish
        // before value is read.
        live.observeForever { }
        idle()
        assertEquals(listOf("Praha", "Brno"), live.value!!.renderToWidgets().map { (it as FilterRowWidgetX).rowText })
    }

    /**
     * With savePreferences off, selections stay in memory and cannot leak between trees or tests
     * through SharedPreferences.
     */
    private fun noPrefsTree(xml: String) = ItemFilterTreeX(section(xml).controls.single(), FilterTreeSettings().apply { savePreferences = false })

    @Test
    fun andRootsMustAllMatchOrRootsAnyAndNothingSelectedShowsAll() {
        val s = section(tree + tagged)
        val t = noPrefsTree(tree)
        fun shown() = s.items.filter { t.shouldShow(it) }.map { it.title }
        // With nothing checked, noFiltered() is true and all three items show.
        assertEquals(true to listOf("i1", "i2", "i3"), t.noFiltered() to shown())
        // Plavani sits under the AND root Druh. Only i1 carries that tag, so i2 and i3 (tagged
        // beh) drop out.
        t.check("Plavani")
        assertEquals(false to listOf("i1"), t.noFiltered() to shown())
        t.check("Plavani", false)
        // With Plavani cleared, Brno under the OR root Mesto leaves only i2.
        t.check("Brno")
        assertEquals(listOf("i2"), shown())

        // Cutting the XML before the Mesto option leaves a tree with just the AND root Druh.
        val andOnly = noPrefsTree(tree.substringBefore("<option value=\"Mesto\"") + "</control>")
        andOnly.check("Kultura")
        assertEquals(listOf("i2"), s.items.filter { andOnly.shouldShow(it) }.map { it.title })
    }

    @Test
    fun checkingAParentSelectsItsChildrenAndUncheckingAChildDropsTheParent() {
        // Default settings save selections, so they land in the FILTERS preferences under the
        // section guid 1.
        val live = ItemFilterTreeX.asLiveData(listOf(section(tree)))
        live.observeForever { }
        idle()
        val prefs = appContext.getSharedPreferences("cz.jalmevel.cityguide.FILTERS", Context.MODE_PRIVATE)
        fun state() = prefs.getStringSet("1_selected_options", null) to live.value!!.activeFiltersGrouped.map { (root, f) -> root to f.map { it.text } }
        // Checking the parent stores only its lower-cased value, and the grouped chips name Sport
        // alone, not its children.
        live.value!!.check("Sport")
        idle()
        assertEquals(setOf("sport") to listOf("Druh" to listOf("Sport")), state())
        // Clearing one child drops the parent, so the other child Beh becomes the stored and shown
        // selection.
        live.value!!.check("Plavani", false)
        idle()
        assertEquals(setOf("beh") to listOf("Druh" to listOf("Beh")), state())
    }

    /**
     * Beta is running (2020 to 2099) and Alfa starts in 2099. Cyril has no date. Skončila ended in
     * 2020, Začala has only a start, and Skrytá is hidden. The expected lists below never contain
     * the last three.
     */
    private val dated = """<item guid="1" title="Beta" releaseDate="2024-03-01" latitude="50.08" longitude="14.42"><date start="2020-01-01" end="2099-12-31"/></item>
        <item guid="2" title="Alfa" releaseDate="2024-01-01" latitude="49.2" longitude="16.6"><date start="2099-05-10" end="2099-05-12"/></item>
        <item guid="3" title="Cyril"/>
        <item guid="4" title="Skončila"><date start="2020-01-01" end="2020-01-02"/></item>
        <item guid="5" title="Začala"><date start="2020-01-01"/></item>
        <item guid="6" title="Skrytá" hidden="true"/>"""

    /**
     * The null arguments leave the mediator's other inputs unset. thenSort changes the sort after
     * the first result, to check that the list is rebuilt from all items and not from the last
     * sorted output.
     */
    private fun titles(sort: Int, from: Calendar? = null, to: Calendar? = null, thenSort: Int? = null): List<String?> {
        val sortType = MutableLiveData(sort)
        val result = ListItemMediatorLiveData(MutableLiveData(listOf(section(dated))), null, null,
                MutableLiveData(from), MutableLiveData(to), null, sortType).getFiltered()
        result.observeForever { }
        idle()
        thenSort?.let { sortType.value = it; idle() }
        return result.value!!.single().items.map { it.title }
    }

    @Test
    fun eachSort() {
        // Sort 0 orders by title: Alfa, Beta, Cyril.
        assertEquals(listOf("Alfa", "Beta", "Cyril"), titles(0))
        // Beta, which started in 2020, comes before Alfa, which starts in 2099, and the undated
        // Cyril comes last.
        assertEquals(listOf("Beta", "Alfa", "Cyril"), titles(OptionType.DATE_SORT.value))
        // the soonest future starts first
        assertEquals(listOf("Alfa", "Beta"), titles(OptionType.DATE_SORT_STRAKONICE.value).take(2))
        // Newest release first: Beta (2024-03-01), then Alfa (2024-01-01).
        assertEquals(listOf("Beta", "Alfa"), titles(OptionType.RELEASE_DATE_SORT.value).take(2))
        // the item that sort left out comes back with the next sort
        assertEquals(listOf("Alfa", "Beta", "Cyril"), titles(OptionType.RELEASE_DATE_SORT.value, thenSort = 0))

        // A granted permission and a faked GPS fix at 49.19, 16.61 let DISTANCE_SORT measure. Alfa
        // at 49.2, 16.6 is nearest, Beta at 50.08, 14.42 is farther, and Cyril has no coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.19; longitude = 16.61 })
        assertEquals(listOf("Alfa", "Beta", "Cyril"), titles(OptionType.DISTANCE_SORT.value)) // in Brno
    }

    @Test
    fun passedAndHiddenItemsGoAndTheDateRangeKeepsItemsMeetingIt() {
        // clear() zeroes every field first, so the calendar is midnight of that May day in 2099.
        fun day(d: Int) = Calendar.getInstance().apply { clear(); set(2099, Calendar.MAY, d) }
        assertEquals(listOf("Alfa", "Beta", "Cyril"), titles(0))
        // from: ends on or after that day; to: starts on or before it; undated items stay in both
        assertEquals(listOf("Alfa", "Beta", "Cyril"), titles(0, from = day(12)))
        // Alfa starts on 10 May, after the 9 May limit, so it goes. Beta started in 2020 and
        // stays.
        assertEquals(listOf("Beta", "Cyril"), titles(0, to = day(9)))
    }
}
