package cz.jalmevel.cityguide

import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.ListFragmentFinal
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityserver.CityServer
import cz.jalmevel.et_kutils.getETColor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Deep links: MainActivity.openUrl hands them to SchemeHandler as a notification's url does. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private lateinit var server: CityServer
    private lateinit var activity: MainActivity
    /**
     * Shadow of the Robolectric application, which records every activity start.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Consumes the oldest recorded start, so successive calls read intents in launch order; it
     * returns null when none are left.
     */
    private fun started(): Intent? = app.nextStartedActivity

    @Before
    fun start() {
        server = startServer()
        server.importFeed("deeplinks.xml")
        activity = startMainActivity()
    }

    @After
    fun stop() = server.close()

    @Test
    fun linkOpensTheSectionStoredWithThatGuidOrUrl_elseTheUrlInANewTab() {
        activity.openUrl("cityguide://link?guid=110")
        waitFor("section 110") { activity.screen is AboutFragment }
        // This url belongs to the stored section 111, which opens as a list instead of a tab.
        activity.openUrl("cityguide://link?url=https://city.example/p/odpady")
        waitFor("section 111") { (activity.screen as? ListFragmentFinal)?.section?.guid == 111L }
        // A url that no stored section has goes to a tab carrying that url.
        activity.openUrl("cityguide://link?url=https://city.example/p/jinde")
        // peek checks for a start without consuming it, so started() below still reads it.
        waitFor("tab") { app.peekNextStartedActivity() != null }
        assertEquals("https://city.example/p/jinde", started()!!.dataString)
    }

    @Test
    fun linkToAGuidNotStoredOpensItsUrl_orNothingWithoutOne() {
        // guid 998 isn't stored, so its url is opened instead.
        activity.openUrl("cityguide://link?guid=998&url=https://city.example/a")
        waitFor("tab") { app.peekNextStartedActivity() != null }
        assertEquals("https://city.example/a", started()!!.dataString)
        // guid 999 has neither a stored section nor a url, so nothing should start.
        activity.openUrl("cityguide://link?guid=999")
        activity.openUrl("cityguide://link?guid=110")
        waitFor("section 110") { activity.screen is AboutFragment }
        // The 110 link and its wait give the 999 link time to be handled; the sleep and idle let
        // pending work finish before checking that no intent started.
        Thread.sleep(200)
        idle()
        assertNull(started())
    }

    @Test
    fun openLaunchesTheAppOrElseItsStorePage() {
        activity.openUrl("cityguide://open?androidPackage=${activity.packageName}")
        // Passing the app's own package starts its launch activity, MainActivity.
        assertEquals(MainActivity::class.java.name, started()!!.component?.className)
        activity.openUrl("cityguide://open?androidPackage=cz.example.none")
        // An unknown package falls back to the store page for that id.
        assertEquals("market://details?id=cz.example.none", started()!!.dataString)
        activity.openUrl("cityguide://open?app=x")
        // Without androidPackage only a toast appears, and no intent starts.
        assertEquals(activity.getString(R.string.failed_to_open_third_party_app), ShadowToast.getTextOfLatestToast())
        assertNull(started())
    }

    @Test
    fun phoneStartsTheCall() {
        activity.openUrl("cityguide://phone?number=777123456")
        assertEquals("tel:777123456", started()!!.dataString)
        activity.openUrl("cityguide://phone")
        // A missing number gives a toast instead of an intent.
        assertEquals(activity.getString(R.string.failed_to_call_number), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun socialSitesOpenInTheirAppsOrBrowser_otherUrlsInACustomTab() {
        listOf("https://m.facebook.com/mesto", "https://www.youtube.com/watch?v=1", "https://instagram.com/mesto").forEach { url ->
            activity.openUrl(url)
            val intent = started()!!
            assertEquals(url, intent.dataString)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // Custom tab intents carry EXTRA_SESSION, so its absence shows these social-site URLs
            // went out as plain view intents.
            assertFalse(url, intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
        activity.openUrl("https://city.example/odpady")
        val tab = started()!!
        assertEquals("https://city.example/odpady", tab.dataString)
        // A custom tab uses the app's primaryEtColor for its toolbar.
        assertEquals(activity.getETColor(R.color.primaryEtColor), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
    }

    @Test
    fun leaveDialogOnlyWhenSetAndTheUrlLeavesTheApp() {
        fun shown(url: String) = SchemeHandler.shouldShowLeaveDialog(SchemeHandler.parseUrl(url))
        assertFalse(shown("https://city.example/"))
        c.useLeaveAppDialog = true
        // With useLeaveAppDialog on, a web link and a link to another app ask first, while the
        // in-app about link doesn't.
        assertEquals(listOf(true, true, false), listOf("https://city.example/", "cityguide://open?androidPackage=a", "cityguide://about").map(::shown))
    }

    @Test
    fun anUnparsableUrlOpensNothing_aSectionWithOneShowsAsAList() {
        // The space makes the URI unparsable, so parseUrl throws; openUrl then leaves the
        // dashboard in place and starts nothing.
        assertThrows(Exception::class.java) { SchemeHandler.parseUrl("cityguide://about me") }
        activity.openUrl("cityguide://about me")
        assertTrue(activity.screen is DashboardFragment)
        assertNull(started())
        val section = SectionBrief().apply { guid = 5; title = "Odkaz"; url = "https://city.example/a b" }
        // A section whose url contains a space still gets a list fragment, with no exception
        // thrown.
        assertTrue(SchemeHandler.getSectionFragment(section) is ListFragmentFinal)
    }
}
