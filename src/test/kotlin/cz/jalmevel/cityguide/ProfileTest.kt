/*
 * Tests the profile screen, its sign-in flow and the settings screen of MainActivity under
 * Robolectric. Sign-in is driven through the AuthUI intent the activity starts for a result,
 * answered with receiveResult after signing the user in on FirebaseAuth. The name, gender and
 * birth date live in the display name as the name, a "|" and a JSON object, which the profile form
 * and FirebaseAuthUtils read and write. Notification choices are checked against the tags
 * OneSignal keeps. Every test gets a fresh server and a started activity, and stop clears the
 * preferences that outlive it.
 */
package cz.jalmevel.cityguide

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.FirebaseUiException
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.config.PushCategory
import cz.jalmevel.cityguide.config.PushCategoryGroup
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.appVersion
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityserver.CityServer
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.FormatterUtils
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Profile with sign-in (FirebaseUI / Firebase Auth stand-ins) and the settings screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProfileTest {
    private lateinit var server: CityServer
    private lateinit var activity: MainActivity
    /**
     * The shared FirebaseAuth instance, signed out before and after each test.
     */
    private val auth = FirebaseAuth.getInstance()

    /**
     * Lists the view and all its descendants in tree order, hidden ones included. Unlike
     * MarketTest's walk, there is no layout pass.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() }?.toList() ?: emptyList())
    private fun shown() = activity.window.decorView.all().filter { it.isShown }
    /**
     * EditText is a TextView too, so it is left out here and read through edits instead.
     */
    private fun texts() = shown().filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }
    private fun edits() = shown().filterIsInstance<EditText>()
    /**
     * last picks the latest match in tree order, so when a text appears more than once the lower
     * view is used.
     */
    private fun row(text: String) = shown().filterIsInstance<TextView>().last { it.text.toString() == text }
    /**
     * Climbs from the matched view to its nearest clickable ancestor. Unlike MarketTest's tap it
     * does not idle, so callers wait for results themselves.
     */
    private fun tap(text: String) = generateSequence<View>(row(text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    /**
     * Matches as a substring of any shown text.
     */
    private fun see(text: String) = waitFor(text) { texts().any { text in it } }
    /**
     * The switch is found by id inside the parent of the row's label.
     */
    private fun switch(text: String) = (row(text).parent as View).findViewById<SwitchCompat>(R.id.switchFilter)
    private fun toast(res: Int) = waitFor("toast") { ShadowToast.getTextOfLatestToast() == activity.getString(res) }
    /**
     * Finds the toolbar item whose title equals title and runs it; first throws if none matches.
     */
    private fun menu(title: String) = (activity.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder)
        .let { it.performItemAction(it.children.first { item -> item.title == title }, 0) }

    /** Taps the sign-in button; the flow ends with [code] and [result], a successful one signed the user in first. */
    private fun signIn(code: Int, result: Intent?) {
        tap(activity.getString(R.string.log_in))
        // The intent started for a result is taken from the activity's shadow, so that the same
        // intent can be answered below.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(AuthUI.ACTION_SIGN_IN, started.action)
        assertEquals(listOf("facebook.com", "google.com", "emailLink"), started.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS))
        // A successful flow signs the user in before the result arrives, so the result handler
        // finds a current user.
        if (code == Activity.RESULT_OK) auth.signInForTest("jana@city.example", "Jana|{}")
        shadowOf(activity).receiveResult(started, code, result)
        idle()
    }

    /** The tags the push service keeps. */
    private fun serviceTags(): JSONObject {
        var tags: JSONObject? = null
        // The handler sets tags, and idle lets it run; tags!! fails if it has not run.
        OneSignal.getTags(object : OneSignal.GetTagsHandler {
            override fun tagsAvailable(available: JSONObject?) { tags = available }
        })
        idle()
        return tags!!
    }

    @Before
    fun start() {
        auth.signOut()
        server = startServer()
        // Each test starts with a signed-out user and the activity already running.
        activity = startMainActivity()
    }

    @After
    fun stop() {
        server.close()
        auth.signOut()
        // the stores outlive the test's application (held by CityguidePrefs): no test feed for later starts
        CityguidePrefs.prefs.edit().clear().commit()
    }

    @Test
    fun leftProfileNoLongerHearsSignIns() {
        activity.openUrl("cityguide://profile")
        see(activity.getString(R.string.profile_subtitle_text))
        activity.onBackPressed()
        idle()
        // Logs are cleared so that only entries made after leaving the profile count.
        FirebaseCrashlytics.getInstance().logs.clear()
        auth.signInForTest("jana@city.example", "Jana|{}")
        idle()
        // A sign-in after leaving the profile must log no IllegalStateException.
        assertEquals(listOf<String>(), FirebaseCrashlytics.getInstance().logs.filter { "IllegalStateException" in it })
    }

    @Test
    fun signedOut_promptStartsSignIn_andEachResultIsHandled() {
        activity.openUrl("cityguide://profile")
        see(activity.getString(R.string.profile_subtitle_text))
        // A canceled result with no data means the user broke off the flow.
        signIn(Activity.RESULT_CANCELED, null)
        toast(R.string.logging_interrupt)
        // A canceled result carrying a NO_NETWORK error gets the no-internet toast instead.
        signIn(Activity.RESULT_CANCELED, IdpResponse(error = FirebaseUiException(ErrorCodes.NO_NETWORK)).toIntent())
        toast(R.string.no_internet)
        signIn(Activity.RESULT_OK, IdpResponse("jana@city.example").toIntent())
        toast(R.string.successful_log_in)
        // The fields are name, e-mail and an empty birth date, and the name is the display name's
        // part before "|".
        waitFor("profile fields") { edits().map { it.text.toString() } == listOf("Jana", "jana@city.example", "") }
        menu(activity.getString(R.string.settings))
        waitFor("settings") { activity.screen is SettingsFragment }
    }

    @Test
    fun signingInRedrawsTheProfile_saveWritesNameAndJson_logOutClearsTheToken() {
        activity.openUrl("cityguide://profile")
        see(activity.getString(R.string.your_profile))
        // The display name carries gender and birth in its JSON part, and signing in while the
        // profile is open redraws the form.
        val user = auth.signInForTest("jana@city.example", "Jana|{\"gender\": \"female\",\"birth\": \"01.02.1990\"}")
        waitFor("fields") { edits().size == 3 }
        assertEquals(listOf("Jana", "jana@city.example", "01.02.1990"), edits().map { it.text.toString() })
        // The e-mail field, second of the three, is not editable.
        assertFalse(edits()[1].isEnabled)
        assertTrue("žena" in texts())
        edits()[0].setText("Jan")
        // Selection 1 of the gender spinner is saved as "male".
        shown().filterIsInstance<Spinner>().single().setSelection(1)
        edits()[2].performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(1991, 2, 5); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        // DatePickerDialog counts months from zero, so updateDate(1991, 2, 5) is 5 March and shows
        // as 05.03.1991.
        assertEquals("05.03.1991", edits()[2].text.toString())
        tap(activity.getString(R.string.save))
        toast(R.string.successfully_save)
        // Saving writes the name, "|" and the JSON, with gender before birth.
        assertEquals("Jan|{\"gender\": \"male\",\"birth\": \"05.03.1991\"}", user.displayName)
        // A stored token lets the check below see that logging out clears it to an empty string.
        CityguidePrefs.setFirebaseAuthToken("token")
        tap(activity.getString(R.string.log_out))
        see(activity.getString(R.string.your_profile))
        assertNull(auth.currentUser)
        assertEquals("", CityguidePrefs.getFirebaseAuthToken())
    }

    @Test
    fun actionsNeedingSignIn_askFirst_thenRunOnceSignedIn() {
        var done = 0
        // While signed out, showLoginOrDoFunc does not run the action; it shows a dialog whose
        // positive button leads to the sign-in screen.
        FirebaseAuthUtils.showLoginOrDoFunc(activity, { done++ }, activity.navigator)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("profile") { activity.screen is ProfileFragmentEmailNotVerified }
        assertEquals(0, done)
        // the navigator's login runs the action after the sign-in flow
        activity.navigator.showLogin { done++ }
        waitFor("sign-in button") { texts().contains(activity.getString(R.string.log_in)) }
        signIn(Activity.RESULT_OK, IdpResponse("jana@city.example").toIntent())
        // The action given to showLogin runs once, after the successful result.
        assertEquals(1, done)
        // Now that the user is signed in, showLoginOrDoFunc runs the action at once with no
        // dialog, making the count 2.
        FirebaseAuthUtils.showLoginOrDoFunc(activity, { done++ }, activity.navigator)
        assertEquals(2, done)
    }

    @Test
    fun displayNameSavedWithoutGenderOrBirth_readsBackAndShows() {
        // Only the name field is configured, so the form shows one field.
        App.config.profileShowTypes = listOf("name")
        val user = auth.signInForTest("jana@city.example", "Jana Nová")
        // A display name without "|" is read whole as the name, with gender "unknown" and no birth
        // date.
        assertEquals(listOf("Jana Nová", "unknown", null), listOf(FirebaseAuthUtils.getName(), FirebaseAuthUtils.getGender(), FirebaseAuthUtils.getBirth()))
        activity.openUrl("cityguide://profile")
        waitFor("name") { edits().size == 1 }
        edits()[0].setText("Jana")
        tap(activity.getString(R.string.save))
        // With no gender or birth field shown, the JSON part is saved empty.
        assertEquals("Jana|{}", user.displayName)
        assertEquals(listOf("Jana", "unknown", null), listOf(FirebaseAuthUtils.getName(), FirebaseAuthUtils.getGender(), FirebaseAuthUtils.getBirth()))
        activity.openUrl("cityguide://profile")
        // Opening the profile again reads the saved name back into its one field.
        waitFor("shown again") { edits().map { it.text.toString() } == listOf("Jana") }
    }

    @Test
    fun ageCountsWholeYearsFromTheBirthDate() {
        // Dates are counted from today: born exactly 2 years ago gives 2, and one day later gives
        // 1 because the birthday has not come yet. 30 years back minus one day gives 30, and plus
        // one day gives 29.
        fun ageBorn(years: Int, days: Int): Int? {
            val birth = Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DAY_OF_MONTH, days) }
            // The birth date goes into the display name's JSON in the dd.MM.yyyy format that
            // FormatterUtils provides.
            auth.signInForTest(null, "X|{\"birth\": \"${FormatterUtils.FMT_DD_MM_YYYY.format(birth.time)}\"}")
            return FirebaseAuthUtils.getAge()
        }
        // two years back: a leap year and a common one share no day numbers after February
        assertEquals(listOf(2, 1, 30, 29), listOf(ageBorn(2, 0), ageBorn(2, 1), ageBorn(30, -1), ageBorn(30, 1)))
        // An empty JSON part has no birth date, so the age is null.
        auth.signInForTest(null, "X|{}")
        assertNull(FirebaseAuthUtils.getAge())
    }

    @Test
    fun notificationBitsLiveFourToATag() {
        App.config.settingsCategories = SettingsCategories(listOf("notifikace_new2" to Notifications(pushCategoryGroupsNew =
            listOf(PushCategoryGroup("Zprávy", (0..5).map { PushCategory("c$it", "Kategorie $it", it) })))))
        // There are six categories with ids 0 to 5, and each notif tag holds four categories as
        // bits, so notif0 covers ids 0 to 3 and notif1 covers ids 4 and 5. The preset notif1 of 2,
        // binary 10, has id 4 off and id 5 on.
        OneSignal.sendTag("notif1", "2")
        OneSignal.sendTag("stary", "1")
        // Start-up handling creates notif0 with all four bits on (15), keeps the preset notif1 and
        // drops the tag stary, as the asserts show.
        OneSignalHandler.handleOnAppStart()
        idle()
        // new tags start with all four bits on, a value the service already keeps wins
        assertEquals(listOf(true, true, true, true, false, true), (0..5).map { OneSignalHandler.isNotifChecked(it) })
        OneSignalHandler.notifCheck(1, false)
        OneSignalHandler.notifCheck(4, true)
        // Clearing id 1 turns notif0 from 15 into 15 - 2 = 13. Setting id 4 turns notif1 from 2
        // into 2 + 1 = 3. These are the values the service then keeps.
        assertEquals(listOf(false, true, true), listOf(1, 4, 5).map { OneSignalHandler.isNotifChecked(it) })
        val tags = serviceTags()
        assertEquals(listOf("13", "3", false), listOf(tags.getString("notif0"), tags.getString("notif1"), tags.has("stary")))
    }

    @Test
    fun settingsBindTheNotificationTags_debugMode_testFeeds_andShowTheVersion() {
        // The settings screen binds its Koronavirus switch to the service tag koronavirus, where
        // "1" means on.
        activity.openUrl("cityguide://settings")
        see("Koronavirus")
        assertTrue("Notifikace" in texts())
        val on = switch("Koronavirus").isChecked
        assertEquals(on, serviceTags().getString("koronavirus") == "1")
        // Tapping the row flips both the switch and the tag.
        tap("Koronavirus")
        assertEquals(!on, switch("Koronavirus").isChecked)
        assertEquals(if (on) "0" else "1", serviceTags().getString("koronavirus"))
        // the switch itself flips it back, and the row bound again shows that
        switch("Koronavirus").performClick()
        // Rebinding every row checks that the shown state comes from the stored value and not just
        // from the switch's own toggle.
        activity.screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        idle()
        assertEquals(on, switch("Koronavirus").isChecked)
        // The switch is flipped once more, leaving it opposite to its starting state for the check
        // after reopening at the end.
        switch("Koronavirus").performClick()
        // Scrolling to the last row makes the RecyclerView bind the bottom rows with debug mode,
        // version and the app version.
        activity.screen!!.requireView().findViewById<RecyclerView>(R.id.recyclerView).run { scrollToPosition(adapter!!.itemCount - 1) }
        idle()
        listOf("Ladění", "Verze", appVersion()).forEach { assertTrue(it + " in " + texts(), it in texts()) }
        tap(activity.getString(R.string.debug_mode))
        assertTrue(DevPrefs.debugMode)
        // A feed served by the test server.
        val url = server.url + "feeds/settings.xml"
        edits().last().setText(url)
        tap(activity.getString(R.string.add))
        toast(R.string.feed_imported)
        // The imported url is stored first among the test feed urls.
        assertEquals(url, CityguidePrefs.getTestXmlUrls().first())
        see(url)
        // The database is queried through offMain, off the main thread, and must hold the feed's
        // section with guid 901.
        assertTrue(offMain { App.database.sectionDao().getSectionsWithFullContent() }.any { it.guid == 901L })
        // opened again, the switch keeps the service's value
        activity.openUrl("cityguide://settings")
        waitFor("settings again") { activity.screen is SettingsFragment && texts().contains("Koronavirus") && switch("Koronavirus").isChecked == !on }
    }
}
