/*
 * Tests of the app's start: what a plain start sets up (config class, empty database, release
 * logging, the scheduled message worker, the dashboard), and what a start with a test feed imports
 * and shows. restartWithTestFeed saves the feed URL in the prefs, runs App.initialize again and
 * waits for the import, then points the config at the server. After that the tests check the
 * stored sections, the dashboard tiles, navigation, the deep link extras read by MainActivity, and
 * a feed import that fails.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.MessagesWorker
import cz.jalmevel.cityguide.utils.ReleaseTree
import cz.jalmevel.cityserver.CityServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The server is built over the folder that holds start/feed.xml instead of startServer's
     * /feeds, and it is aimed at the config only in restartWithTestFeed.
     */
    private val server = CityServer(File(javaClass.getResource("/start/feed.xml")!!.toURI()).parentFile)
    private val feedUrl = server.url + "feeds/feed.xml"

    @After
    fun stop() = server.close()

    /** The app's start run again with the test feed in the settings, as after a restart. */
    private fun restartWithTestFeed() {
        // The test feed URL is stored in the prefs, where the start reads feed URLs.
        CityguidePrefs.addTestXmlUrl(feedUrl)
        (RuntimeEnvironment.getApplication() as App).initialize()
        // The import runs in the background, so the code waits for the three sections that the
        // start feed holds.
        waitFor("feed import") { offMain { App.database.sectionDao().getSectionsWithFullContent() }.size == 3 }
        server.pointConfig(App.config)
    }

    /**
     * Each read starts a new MainActivity and waits until its dashboard shows two tiles.
     */
    private val dashboard get() = startMainActivity().also { a -> waitFor("tiles") { a.tiles.adapter?.itemCount == 2 } }

    /**
     * Casts the current screen to DashboardFragment, so it throws when any other screen is shown.
     */
    private val MainActivity.tiles get() = (screen as DashboardFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun startUpRunsWhole() {
        // The app must run with the application's own Config class.
        assertEquals(cz.brarivel.application.Config::class.java, App.config.javaClass)
        // A plain start imports no feed, so the database stays empty.
        assertEquals(0, offMain { App.database.sectionDao().getSectionsWithFullContent() }.size)
        // The start must plant the release logging tree.
        assertTrue(Timber.forest().any { it is ReleaseTree })
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("messageWorker").get()
        // The unique "messageWorker" work is enqueued exactly once.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // WorkRequest.Builder adds the worker's class name as a tag, so this shows the unique work
        // runs MessagesWorker.
        assertTrue(work.single().tags.contains(MessagesWorker::class.java.name))
        assertTrue(startMainActivity().screen is DashboardFragment)
    }

    @Test
    fun feedImportedAtStartShowsTilesAndTabBar() {
        restartWithTestFeed()
        val sections = offMain { App.database.sectionDao().getSectionsWithFullContent() }.associateBy { it.guid }
        // Section 1 carries one control, and its options must keep the feed's order.
        assertEquals(listOf("Město", "Doprava"), sections.getValue(1).controls.single().options.map { it.name })
        // Section 2 holds a single event, with one contact, one attribute and one date stored with
        // it.
        val event = sections.getValue(2).items.single()
        assertEquals("+420 123 456 789", event.contacts.single().value)
        assertEquals("trhy", event.attributes.single().value)
        assertEquals(1, event.dates.size)
        val activity = dashboard
        // The first item in the bottom navigation must be Hledat.
        assertEquals("Hledat", activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.getItem(0).title)
    }

    @Test
    fun tileOpensItsSection() {
        restartWithTestFeed()
        val activity = dashboard
        // The first tile opens the list of its section.
        activity.tiles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("list") { activity.screen is ListFragmentFinal }
        // Back returns to the dashboard, so the second tile can be tapped on it.
        activity.onBackPressed()
        waitFor("dashboard") { activity.screen is DashboardFragment }
        activity.tiles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The second tile leads to a section shown by NewEventsFragment.
        waitFor("events") { activity.screen is NewEventsFragment }
    }

    @Test
    fun deeplinkExtrasOpenItemUrlOrMessage() {
        restartWithTestFeed()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // A guid extra at launch opens that item's detail; item 21 comes from the start feed.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(intent).putExtra(DEEPLINK_ITEM_GUID, 21L)).setup()
        val activity = controller.get()
        waitFor("detail") { activity.screen is DetailFragment }
        // newIntent delivers an intent to the running activity, and a url extra routes to the
        // screen for that URL.
        controller.newIntent(Intent(intent).putExtra(DEEPLINK_ITEM_URL, "cityguide://search"))
        waitFor("search") { activity.screen is SearchListFragment }
        // A title and body with no guid or url are shown as a message dialog.
        controller.newIntent(Intent(intent).putExtra(DEEPLINK_ITEM_TITLE, "Uzavírka").putExtra(DEEPLINK_ITEM_BODY, "Most je zavřený"))
        // Runs the main looper so the dialog is shown before it is looked up.
        idle()
        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        // The body becomes the dialog's message text.
        assertEquals("Most je zavřený", message.text.toString())
    }

    @Test
    fun failingFeedLeavesDatabaseAndLogs() {
        // A section without a guid makes the import fail, and importFeed then returns null.
        server.feeds["feed.xml"] = "<feed><section title='bez guid'/></feed>"
        assertNull(offMain { CityguidePreparatorRepository.importFeed(feedUrl) })
        // A feed file that does not exist fails the same way.
        assertNull(offMain { CityguidePreparatorRepository.importFeed(server.url + "feeds/none.xml") })
        // Neither failed import left anything in the database.
        assertEquals(0, offMain { App.database.sectionDao().getSectionsWithFullContent() }.size)
        // The failure is logged to Crashlytics with the feed's URL.
        assertTrue(FirebaseCrashlytics.getInstance().logs.any { it.contains(feedUrl) })
    }
}
