/*
 * Robolectric tests of the map screens. Each test imports map.xml from a fresh local server and
 * sets up MainActivity. open() reaches a SectionMapFragment through SchemeHandler or a url, then
 * waits until its style holds the line layer. The helpers read the GeoJSON source behind each
 * layer name, the guids and selected flags of its features, the first pixel of each marker image,
 * the bottom sheet state and the fragment in the info frame. Tests change the server's map data
 * (vehicles, parking lots, custom lists), advance the main looper by c's refresh interval, and
 * check which requests the server logged and what the map drew.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.ContainerDetailFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.SectionMapFilterDialogFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityserver.MapAttribute
import cz.jalmevel.cityserver.MapItem
import cz.jalmevel.cityserver.map
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MapTest {

    /**
     * Built with each test instance, so every test gets its own server, which tearDown closes.
     */
    private val server = startServer()
    /**
     * Only built here. setup() in setUp creates, starts and resumes the activity after the feed is
     * imported.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        server.importFeed("map.xml")
        controller.setup()
        idle()
    }

    @After
    fun tearDown() = server.close()

    /** Opens a section's route as the dashboard does, or a link; waits for the map's layers. */
    private fun open(url: String, guid: Long = 0, title: String = ""): SectionMapFragment {
        val before = activity.screen
        // With a guid the section is opened the way the dashboard does. Otherwise the url goes
        // through the activity's link handling.
        if (guid > 0) SchemeHandler.getSectionFragment(SectionBrief().also { it.guid = guid; it.title = title; it.url = url })!!
            .let { activity.navigator.navigate(it) }
        else activity.openUrl(url)
        return waitForMap(before)
    }

    private fun waitForMap(before: Fragment? = null): SectionMapFragment {
        // The identity check skips the previous map screen, and the line layer shows that this
        // screen's layers have been added to a loaded style.
        waitFor("map") { activity.screen !== before && (activity.screen as? SectionMapFragment)?.getMapBoxMap()?.style?.getLayer("LINE_LAYER_LAYER_ID") != null }
        return activity.screen as SectionMapFragment
    }

    private val SectionMapFragment.map get() = getMapBoxMap()!!
    private fun SectionMapFragment.features(layer: String) =
        (map.style!!.getSource(layer + "_SOURCE_ID") as GeoJsonSource).featureCollection!!.features()!!
    private fun SectionMapFragment.guids(layer: String, selected: Boolean = false) = features(layer)
        .filter { !selected || it.getBooleanProperty("PROPERTY_SELECTED") == true }.map { it.getStringProperty("PROPERTY_GUID").toLong() }
    /**
     * The colour of a marker is read from its image's top-left pixel, named
     * MAP_MARKER_<layer>_<guid>.
     */
    private fun SectionMapFragment.pixel(layer: String, guid: Long) = map.style!!.getImage("MAP_MARKER_${layer}_$guid")!!.getPixel(0, 0)
    private fun SectionMapFragment.sheet() = BottomSheetBehavior.from(requireView().findViewById<View>(R.id.bottomSheetFrameLayout)).state
    private fun SectionMapFragment.info() = childFragmentManager.findFragmentById(R.id.infoWindowFrameLayout)
    /**
     * Invalidating and idling rebuilds the options menu before the fragment's own toolbar menu is
     * read.
     */
    private fun SectionMapFragment.menu() = requireActivity().invalidateOptionsMenu().let { idle(); requireView().findViewById<Toolbar>(R.id.fragmentToolbar).menu }

    /** Within the map less the 100 px padding of the camera fit. */
    private fun SectionMapFragment.inFrame(lat: Double, lng: Double) = map.projection.toScreenLocation(LatLng(lat, lng)).let {
        // Bounds of 99 instead of 100 leave one pixel of slack for rounding.
        it.x in 99f..requireView().width - 99f && it.y in 99f..requireView().height - 99f
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    private fun View.click(text: String) {
        var v = withText(text)!!
        // Climbs to the first clickable ancestor, because the text view itself may not handle the
        // click.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Simulates a map click at the point, then idles so the selection and the sheet settle.
     */
    private fun tap(map: SectionMapFragment, lat: Float, lng: Float) = map.map.clickForTest(LatLng(lat.toDouble(), lng.toDouble())).also { idle() }

    private fun color(res: Int) = ContextCompat.getColor(activity, res)

    /**
     * Every vehicle sits at 50.76, 15.05. A BUS_DIRECTION attribute is added only when a direction
     * is given.
     */
    private fun vehicle(guid: Long, title: String, iconUrl: String? = null, iconId: Int? = null, direction: String? = null) =
        MapItem(guid, title, 50.76, 15.05, iconUrl, iconId, listOfNotNull(direction?.let { MapAttribute(AttributeType.BUS_DIRECTION.value, it) }))

    @Test
    fun sectionRoutesDrawTheItemsInTheirLayersAndFitTheCamera() {
        val map = open("cityguide://containers", 600, "Kontejnery")
        // Section 600 has item 6001 in the basic layer and 6002 in the container layer.
        waitFor("items") { map.guids("SYMBOL_BASIC") == listOf(6001L) }
        assertEquals(listOf(6002L), map.guids("SYMBOL_CONTAINER"))
        // Both item positions fall inside the fitted frame, so the camera covers all points.
        assertTrue(map.inFrame(50.77, 15.05) && map.inFrame(50.76, 15.07))
        assertEquals("Kontejnery", map.requireView().findViewById<Toolbar>(R.id.fragmentToolbar).title)

        // The mapbox url maps to AdvancedMapFragment. The test only checks the type and never
        // opens it.
        assertTrue(SchemeHandler.getSectionFragment(SectionBrief().also { it.guid = 600; it.url = "cityguide://mapbox" }) is AdvancedMapFragment)
        val feeling = open("cityguide://feelingMap", 600)
        assertTrue(feeling is FeelingMapFragment)
        waitFor("feeling items") { feeling.guids("SYMBOL_BASIC") == listOf(6001L) }
    }

    @Test
    fun detailMapButtonGoesToTheItemAndGpxButtonDrawsTheTrack() {
        activity.navigator.navigateToDetail(itemGuid = 6001)
        waitFor("detail") { activity.screen?.view?.withText("Náměstí 1") != null }
        // The address row in the detail leads to the map focused on that item.
        activity.screen!!.requireView().click("Náměstí 1")
        val map = waitForMap()
        waitFor("item") { map.guids("SYMBOL_BASIC", selected = true) == listOf(6001L) }
        // The expected target is built from Float values, so the camera gets float-precision
        // coordinates, at zoom 13.
        assertEquals(LatLng(50.77f.toDouble(), 15.05f.toDouble()), map.map.cameraPosition.target)
        assertEquals(13.0, map.map.cameraPosition.zoom, 0.0)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, map.sheet())
        assertTrue(map.info() is DetailFragment)

        // Writes a two-point track into files/preparator. The test then expects item 6201's map
        // button to draw exactly these points.
        File(activity.filesDir, "preparator").apply { mkdirs() }.resolve("map-track.gpx").writeText(
            "<gpx><trk><trkseg><trkpt lat=\"50.70\" lon=\"15.00\"/><trkpt lat=\"50.71\" lon=\"15.02\"/></trkseg></trk></gpx>")
        activity.navigator.navigateToDetail(itemGuid = 6201)
        waitFor("gpx detail") { activity.screen?.view?.withText("Zobrazit na mapě") != null }
        activity.screen!!.requireView().click("Zobrazit na mapě")
        val line = waitForMap().features("LINE_LAYER").single().geometry() as LineString
        // GeoJSON keeps longitude before latitude, so the flattened pairs read lon, lat.
        assertEquals(listOf(15.00, 50.70, 15.02, 50.71), line.coordinates().flatMap { listOf(it.longitude(), it.latitude()) })
    }

    @Test
    fun tappingAMarkerOpensItsDetailAndNavigationAndTappingEmptyMapDeselects() {
        val map = open("cityguide://containers", 600, "Kontejnery")
        waitFor("items") { map.guids("SYMBOL_BASIC").isNotEmpty() }
        // 50.76, 15.07 is the container 6002, whose detail is a ContainerDetailFragment.
        tap(map, 50.76f, 15.07f)
        assertEquals(listOf(6002L), map.guids("SYMBOL_CONTAINER", selected = true))
        assertTrue(map.info() is ContainerDetailFragment)

        // Selecting the basic item clears the container's selection, so only one marker stays
        // selected across layers.
        tap(map, 50.77f, 15.05f)
        assertEquals(listOf(6001L), map.guids("SYMBOL_BASIC", selected = true))
        assertEquals(listOf<Long>(), map.guids("SYMBOL_CONTAINER", selected = true))
        assertTrue(map.info() is DetailFragment)
        val navigation = map.requireView().findViewById<View>(R.id.navigationButton)
        navigation.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The navigation button starts a geo: view intent aimed at the selected item's latitude.
        assertTrue(intent.dataString, intent.dataString!!.startsWith("geo:0,0?q=50.77"))

        // A tap with no marker nearby hides the sheet and the navigation button and clears the
        // selection.
        tap(map, 50.0f, 14.0f)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, map.sheet())
        assertEquals(View.GONE, navigation.visibility)
        assertEquals(listOf<Long>(), map.guids("SYMBOL_BASIC", selected = true))
    }

    @Test
    fun styleButtonCyclesTheConfiguredStyles() {
        val map = open("cityguide://containers", 600)
        // The loop visits each remaining style and then the first again, so one full cycle ends
        // where it started.
        val styles = c.mapboxStylesToSwitch.map { it.uri }
        assertEquals(styles[0], map.map.style!!.uri)
        for (next in styles.drop(1) + styles[0]) {
            map.requireView().findViewById<View>(R.id.changeMapButton).performClick()
            // A style switch loses the old sources. Waiting for the line source and then the items
            // shows that the layers and the data were added again.
            waitFor("style $next") { map.map.style?.uri == next && map.map.style?.getSource("LINE_LAYER_SOURCE_ID") != null }
            waitFor("items again") { map.guids("SYMBOL_BASIC") == listOf(6001L) }
        }
    }

    @Test
    fun mapPollsItsUrlsWhileShownAndOnRefresh() {
        server.map.mhd += vehicle(1, "12", iconId = 9001)
        val map = open("cityguide://mhdPositions")
        waitFor("vehicle") { map.guids("SYMBOL_MHD") == listOf(1L) }
        server.map.mhd += vehicle(2, "3", iconId = 9002)
        // Advancing the main looper by one refresh interval fires the next poll, which picks up
        // vehicle 2.
        ShadowLooper.idleMainLooper(c.refreshTimeOfMHDItemsMS, TimeUnit.MILLISECONDS)
        waitFor("polled") { map.guids("SYMBOL_MHD") == listOf(1L, 2L) }

        server.map.mhd.clear()
        val menu = map.menu()
        // The Obnovit item asks at once, so the cleared list shows without waiting for a poll.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.single { it.title == "Obnovit" }.itemId, 0)
        waitFor("refreshed") { map.guids("SYMBOL_MHD").isEmpty() }

        val asked = server.map.requests.size
        // Three intervals pass while paused. The final count allows exactly one request, the one
        // made on resume, so nothing was polled while paused.
        controller.pause()
        ShadowLooper.idleMainLooper(3 * c.refreshTimeOfMHDItemsMS, TimeUnit.MILLISECONDS)
        controller.resume()
        waitFor("asked on resume") { server.map.requests.size > asked }
        assertEquals(asked + 1, server.map.requests.size)
    }

    @Test
    fun filterMenuItemOpensTheFilterDialogWhichFiltersTheMap() {
        val map = open("cityguide://containers", 600)
        waitFor("items") { map.guids("SYMBOL_CONTAINER") == listOf(6002L) }
        assertTrue(map.menu().performIdentifierAction(R.id.menu_item_filter, 0))
        idle()
        val dialog = map.childFragmentManager.findFragmentByTag("dialog_filter_mapboxmap") as SectionMapFilterDialogFragment
        dialog.dialog!!.window!!.decorView.click("Úřad")
        waitFor("filtered") { map.guids("SYMBOL_CONTAINER").isEmpty() }
        assertEquals(listOf(6001L), map.guids("SYMBOL_BASIC"))
    }

    @Test
    fun parkingAsksForTheShownLotsAndColoursTheirFreeSpots() {
        // Lot 77 has free spots. Lot 78's first number is 0, and it is expected in the full
        // colour.
        server.map.parking["77"] = 12 to 50
        server.map.parking["78"] = 0 to 40
        val map = open("cityguide://parking", 610)
        waitFor("lots") { map.guids("SYMBOL_PARKING_LAYER").size == 3 }
        // The free-spot request goes out only after one refresh interval has passed.
        ShadowLooper.idleMainLooper(c.refreshTimeOfMHDItemsMS, TimeUnit.MILLISECONDS)
        waitFor("spots") { map.pixel("SYMBOL_PARKING_LAYER", 6101) == color(R.color.freeParkingColor) }
        // One parking request names every shown lot as g[guid] with its lot id, including 99,
        // which the server does not know.
        assertEquals("parking" to mapOf("g[6101]" to "77", "g[6102]" to "78", "g[6103]" to "99"), server.map.requests.last())
        assertEquals(color(R.color.fullParkingColor), map.pixel("SYMBOL_PARKING_LAYER", 6102))
        assertEquals(color(R.color.gray), map.pixel("SYMBOL_PARKING_LAYER", 6103))  // its feed's "?/40" has no number
    }

    @Test
    fun mhdMarkersTakeTheTintOrIconIdColourAndTheDirectionArrow() {
        server.map.mhd += listOf(
            vehicle(1, "12", "assets://bus?tint=dc453a"),
            vehicle(2, "3", "assets://bus?tint=11223380"),
            vehicle(3, "7", iconId = 9002),
            vehicle(4, "9", iconId = 5),
            vehicle(5, "12", "assets://bus?tint=dc453a", direction = "45"))
        val map = open("cityguide://mhdPositions")
        waitFor("vehicles") { map.guids("SYMBOL_MHD").size == 5 }
        // A six-digit tint gains full alpha. The eight-digit "11223380" gives 0x80112233, so its
        // last byte becomes the alpha. iconId 9002 maps to busRed and 5 to primaryEtColor.
        assertEquals(listOf(0xffdc453a.toInt(), 0x80112233.toInt(), color(R.color.busRed), color(R.color.primaryEtColor)),
            (1L..4L).map { map.pixel("SYMBOL_MHD", it) })
        val plain = map.map.style!!.getImage("MAP_MARKER_SYMBOL_MHD_1")!!
        val arrow = map.map.style!!.getImage("MAP_MARKER_SYMBOL_MHD_5")!!
        // A direction adds an arrow, which makes the marker image larger in both dimensions.
        assertTrue(arrow.width > plain.width && arrow.height > plain.height)
    }

    @Test
    fun cameraGoesToTheDefaultLocationWithoutPointsAndToTheDeviceWhenAsked() {
        // Without a url parameter this map only asks for closures. With no points, the camera
        // stays on c's default location at zoom 13.
        val empty = open("cityguide://onlineEditorContentMap")
        waitFor("closures asked") { server.map.requests.any { it.first == "closures" } }
        idle()
        assertEquals(LatLng(c.defaultLocation.lat, c.defaultLocation.lng), empty.map.cameraPosition.target)
        assertEquals(13.0, empty.map.cameraPosition.zoom, 0.0)

        // Permission and a faked GPS fix at 50.7, 15.1 give the map a device location.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(activity.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.7; longitude = 15.1 })
        server.map.custom["bins"] = listOf(MapItem(7001, "Koš", 50.77, 15.05, attributes = listOf(MapAttribute(AttributeType.MAP_CONTAINER.value, "PAPER"))))
        // zoom=currentLoc centres on the device instead of fitting the bin at 50.77, 15.05. The
        // url parameter makes the map load the server's custom bins list.
        val mine = open("cityguide://onlineEditorContentMap?zoom=currentLoc&url=${server.url}custom/bins")
        waitFor("bin") { mine.guids("SYMBOL_CONTAINER") == listOf(7001L) }
        assertEquals(LatLng(50.7, 15.1), mine.map.cameraPosition.target)
    }
}
