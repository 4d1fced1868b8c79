/*
 * Robolectric tests that open every routed screen through SchemeHandler URLs and then use each one
 * as a user would: they fill EditTexts, tap labels, answer dialogs and read toasts. Results are
 * checked against what the CityServer's editorData received. Before each test a fresh server is
 * started, which points the config at it, and then MainActivity is started. The tall window
 * qualifier lets long forms and lists fit on the screen. The private helpers walk the decor view
 * tree and only look at views that are shown.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.google.firebase.analytics.FirebaseAnalytics
import cz.jalmevel.cityguide.fragment.*
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityserver.CityServer
import cz.jalmevel.cityserver.editorData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The routed screens, opened through SchemeHandler and used as the user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ScreensTest {
    /**
     * Set in start before every test and closed in stop after it.
     */
    private lateinit var server: CityServer
    private lateinit var activity: MainActivity

    /**
     * The view itself and then all its descendants, depth first, in child order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() }?.toList() ?: emptyList())
    /**
     * isShown holds only when the view and all its ancestors are visible, so views of hidden
     * screens and collapsed parts drop out.
     */
    private fun shown() = activity.window.decorView.all().filter { it.isShown }
    /**
     * EditText is a TextView, so it is filtered out here; otherwise typed input would count as
     * text shown by the screen.
     */
    private fun texts() = shown().filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }
    private fun edits() = shown().filterIsInstance<EditText>()
    /**
     * Takes the last shown TextView whose text is exactly this string, then walks up through its
     * parents to the first view with a click listener and clicks it. Both steps throw
     * NoSuchElementException when nothing matches.
     */
    private fun tap(text: String) = shown().filterIsInstance<TextView>().last { it.text.toString() == text }
        .let { v -> generateSequence<View>(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() }
    /**
     * Passes as soon as any shown text contains the string, so the check also matches a longer
     * label that includes it.
     */
    private fun see(text: String) = waitFor(text) { texts().any { text in it } }
    /**
     * Runs the toolbar menu item whose title matches, as a tap would; first throws if the menu has
     * no such item.
     */
    private fun menu(title: String) = (activity.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder)
        .let { it.performItemAction(it.children.first { item -> item.title == title }, 0) }

    @Before
    fun start() {
        // The server starts first, so the config already points at it when the activity starts
        // loading.
        server = startServer()
        activity = startMainActivity()
    }

    @After
    fun stop() = server.close()

    @Test
    fun eachAuthorityGivesItsScreen_whichOpensAndIsLogged() {
        // Maps each URL authority, some with a query, to the fragment SchemeHandler must build for
        // it. Several authorities share a class, and an unknown authority falls back to
        // ListFragmentFinal.
        mapOf("about" to AboutFragment::class, "video?url=https://city.example/v.mp4" to VideoFragment::class,
            "debugTextBlocks" to DebugHtmlFragment::class, "demo_deeplink" to DeeplinkDemoFragment::class,
            "defects" to DefectsListFragment::class, "addEvent" to EventFragment::class, "blockCleaning" to BlockCleaningFragment::class,
            "survey" to BlockCleaningFragment::class, "smsRegister" to SMSRegistrationFragment::class,
            "onlineEditorContent" to ListEditorFragmentFinal::class, "noticeboard" to PinpointFragment::class,
            "oldsurvey" to ListFragmentFinal::class, "feelingMap" to FeelingMapFragment::class, "containers" to SectionMapFragment::class,
            "mapbox" to AdvancedMapFragment::class, "newevents" to NewEventsFragment::class, "mpItemMapContent?slug=a" to MPItemsMapFragment::class,
            "mpItemListContent?slug=a" to MPListFragment::class, "parking" to SectionMapFragment::class, "mhdPositions" to SectionMapFragment::class,
            "onlineEditorContentMap" to SectionMapFragment::class, "settings" to SettingsFragment::class,
            "profile" to ProfileFragmentEmailNotVerified::class, "search" to SearchListFragment::class, "home" to DashboardFragment::class,
            "pureBlock" to PureBlockFragment::class, "section" to ListFragmentFinal::class, "unknown" to ListFragmentFinal::class
        ).forEach { (path, type) ->
            val fragment = SchemeHandler.getSectionFragment(SectionBrief().apply { guid = 7; title = path; url = "cityguide://$path" })!!
            // The path is the assertion message, so a failure names the authority that routed
            // wrong.
            assertEquals(path, type, fragment::class)
            activity.open(fragment)
            // loggedEvents comes from the FirebaseAnalytics stub; opening a screen must log it as
            // the newest event.
            val (event, params) = FirebaseAnalytics.getInstance(activity).loggedEvents.last()
            // The section's title is set to the path, so for "about" the joined string must read
            // "module_shown about".
            assertEquals("module_shown $path", "$event ${params?.getString("module_title")}")
        }
        // Without a section, an unknown URL gives null instead of the list fallback used above.
        assertNull(SchemeHandler.getSectionFragment(null, SchemeHandler.parseUrl("cityguide://unknown")))
    }

    @Test
    fun aboutVideoDebugAndDemoScreensDoTheirJob() {
        activity.openUrl("cityguide://about")
        see(activity.getString(R.string.app_name))
        // The about screen must show a line that starts with the version label.
        assertTrue(texts().any { it.startsWith("Verze") })
        activity.openUrl("cityguide://video?url=https://city.example/v.mp4")
        waitFor("video") { activity.screen is VideoFragment }
        // The VideoView must play exactly the url given in the query.
        assertEquals("https://city.example/v.mp4", shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoURIString)
        activity.openUrl("cityguide://debugTextBlocks")
        waitFor("html field") { edits().isNotEmpty() }
        edits()[0].setText("<p>Dobrý <b>den</b></p>")
        tap("Zobrazit bloky")
        // The bold tag is inline, so the rendered block is one text, "Dobrý den".
        see("Dobrý den")
        activity.openUrl("cityguide://demo_deeplink")
        waitFor("url field") { activity.screen is DeeplinkDemoFragment && edits().isNotEmpty() }
        // A URL containing a space cannot be opened, and the demo reports that with a toast
        // instead of navigating.
        edits()[0].setText("cityguide://a b")
        tap("Otevřít")
        assertEquals(activity.getString(R.string.failed_to_open_target), ShadowToast.getTextOfLatestToast())
        edits()[0].setText("cityguide://about")
        tap("Otevřít")
        waitFor("about") { activity.screen is AboutFragment }
    }

    @Test
    fun surveyIsAnsweredAndSentOnce_thenShownAsSent() {
        // The deeplinks feed supplies the survey with guid 112 and the editor section with guid
        // 113.
        server.importFeed("deeplinks.xml")
        activity.openUrl("cityguide://link?guid=112")
        see("Kde?")
        // Fills the answers in view order, so answer i belongs to the i-th question.
        edits().forEachIndexed { i, edit -> edit.setText("Odpověď $i") }
        tap("Odeslat")
        see(activity.getString(R.string.survey_sent))
        // The server stores one submission per send, keyed by the survey guid as a string, and
        // each submission maps question text to answer.
        assertEquals(listOf(mapOf("Co opravit?" to "Odpověď 0", "Kde?" to "Odpověď 1")), server.editorData.surveys["112"])
        // opened again, the sent survey keeps its answers read-only and has nothing to send
        activity.openUrl("cityguide://link?guid=112")
        see(activity.getString(R.string.survey_sent))
        // The map step also asserts that every field is disabled before it collects the answers.
        assertEquals(listOf("Odpověď 0", "Odpověď 1"), edits().map { assertFalse(it.isEnabled); it.text.toString() })
        assertFalse("Odeslat" in texts())
        // Opening the survey again did not send it a second time.
        assertEquals(1, server.editorData.surveys["112"]!!.size)
    }

    @Test
    fun smsRegistrationVerifiesTheCodeTheServerSent() {
        activity.openUrl("cityguide://smsRegister")
        // Until a code is requested, the screen shows only the phone field.
        waitFor("phone field") { edits().size == 1 }
        edits()[0].setText("777123456")
        tap("Poslat kód")
        // A second field, for the code, appears once the server has created a code for the number.
        waitFor("code field") { edits().size == 2 }
        edits()[1].setText("x")
        tap("Ověřit")
        // A wrong code must be refused with the sms_wrong_code toast.
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sms_wrong_code) }
        // smsCodes holds the code the server issued for this number, so this is the right one.
        edits()[1].setText(server.editorData.smsCodes.getValue("777123456"))
        tap("Ověřit")
        see("Registrované číslo: 777123456")
        // A successful check also stores the user with the phone in the prefs.
        assertEquals("777123456", CityguidePrefs.getUserForSMS()?.phone)
    }

    @Test
    fun eventSentToTheEditor_listedInItsSection_isEditedAndDeletedByItsCreator() {
        server.importFeed("deeplinks.xml")
        activity.openUrl("cityguide://addEvent")
        // The event form shows four fields; the second one opens a date picker when clicked
        // instead of taking typed text.
        waitFor("form") { edits().size == 4 }
        edits()[0].setText("Koncert")
        edits()[1].performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 4, 1); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // Runs the dialog's callback so that the date field is filled before the form is sent.
        idle()
        edits()[2].setText("Náměstí")
        tap("Odeslat")
        // Sending stores the event on the server and returns the app to the dashboard.
        waitFor("sent") { server.editorData.items.isNotEmpty() && activity.screen is DashboardFragment }
        // an editor puts the proposal into the section
        server.editorData.items.values.single().put("section", 113)
        activity.openUrl("cityguide://link?guid=113")
        see("Koncert")
        tap("Koncert")
        see("Náměstí")
        // The detail's Editovat menu item reopens the event form, prefilled, for its creator.
        menu("Editovat")
        waitFor("edit form") { activity.screen is EventFragment && edits().size == 4 }
        edits()[0].setText("Koncert v parku")
        tap("Odeslat")
        waitFor("list again") { activity.screen is ListEditorFragmentFinal && "Koncert v parku" in texts() }
        // The edit updates the same server item; single would fail if a second item had been
        // created.
        assertEquals("Koncert v parku", server.editorData.items.values.single().getString("title"))
        tap("Koncert v parku")
        see("Náměstí")
        menu("Smazat")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the delete the list reloads and shows the no_items_found text.
        waitFor("deleted") { activity.screen is ListEditorFragmentFinal && activity.getString(R.string.no_items_found) in texts() }
        assertTrue(server.editorData.items.isEmpty())
    }

    @Test
    fun defectIsReportedWithPlaceAndPhoto_thenListedWithTheCitysComments() {
        val app = RuntimeEnvironment.getApplication()
        // Grants location and sets a last GPS fix, so the place field can be filled without a real
        // location provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 50.08; longitude = 14.42; time = 1 })
        }
        // A three-byte file serves as the photo; its bytes are compared with what the server
        // stored.
        val photo = File.createTempFile("defect", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        activity.openUrl("cityguide://defects")
        // The defects list starts empty, and the report form is shown with it.
        see(activity.getString(R.string.no_items_found))
        edits()[0].setText("Rozbitá lampa")
        edits()[1].performClick()
        // The place field is filled with the fix written as "latitude, longitude".
        waitFor("place") { edits()[1].text.toString() == "50.08, 14.42" }
        edits()[2].performClick()
        // Takes the activity that the photo field started for a result and answers it with
        // RESULT_OK and the file's Uri, as a picker would.
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        tap("Odeslat")
        see("Rozbitá lampa")
        val defect = server.editorData.defects.values.single()
        // The report must carry the expected client name and the coordinates of the fix as
        // numbers.
        assertEquals(listOf("brarivel", 50.08, 14.42), listOf(defect["client"], defect["latitude"], defect["longitude"]))
        // The photo is stored under the defect's server id and must match the file byte for byte.
        assertTrue(server.editorData.photos[defect.getLong("id")]!!.contentEquals(photo.readBytes()))
        // Adds a city comment to the server's copy, so reopening the defect shows data fetched
        // again from the server.
        defect.getJSONArray("comments").put(JSONObject().put("text", "Opravíme do pátku").put("value", "Technické služby"))
        activity.openUrl("cityguide://defects")
        see("Rozbitá lampa")
        tap("Rozbitá lampa")
        see("Opravíme do pátku")
    }
}
