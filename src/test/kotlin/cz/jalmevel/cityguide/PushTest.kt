/*
 * Robolectric tests that drive the app's push paths end to end. OneSignal gets received and opened
 * notifications fed straight into it, and the tests then check the Room database, the intent of
 * the activity that was started, the OneSignal tags, the notifications posted to
 * NotificationManager and a MessagesWorker run through WorkManager. JUnit makes a new instance for
 * each test, so each test gets its own server from startServer, which also points the app's config
 * at it, and stop closes it afterwards. Database reads go through offMain, and every wait goes
 * through waitFor, which keeps running the main looper so that background results can post back.
 */
package cz.jalmevel.cityguide

import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OSNotificationPayload
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.GeofenceNotif
import cz.jalmevel.cityguide.utils.MessagesWorker
import cz.jalmevel.cityguide.utils.OneSignalHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * Cast to App because the tests call initialize on it and use its shadow to read the
     * activities it started.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = startServer()

    @After
    fun stop() = server.close()

    /**
     * Loads every section with its items off the main thread and returns the first item with this
     * guid, or null, so waitFor can poll it until the item shows up.
     */
    private fun item(guid: Long) = offMain { App.database.sectionDao().getSectionsWithFullContent() }.flatMap { it.items }.firstOrNull { it.guid == guid }

    /**
     * Plays a tap on a notification with this data and returns the next activity the app started,
     * or null if it started none; reading it takes it off the shadow's queue, so each call sees
     * only its own activity.
     */
    private fun open(data: JSONObject, title: String = "Titulek", body: String = "Text"): Intent? {
        OneSignal.deliverOpened(OSNotificationOpenResult(OSNotification(OSNotificationPayload(title, body, data))))
        return shadowOf(app).nextStartedActivity
    }

    private fun tags(): JSONObject {
        var tags: JSONObject? = null
        // The callback can come later, on the main looper, so the result is caught in the local
        // and the code waits for it below.
        OneSignal.getTags(object : OneSignal.GetTagsHandler {
            override fun tagsAvailable(t: JSONObject?) { tags = t }
        })
        // waitFor returns only once the callback has set tags and otherwise fails after 10 s, so
        // the !! below cannot throw.
        waitFor("tags") { tags != null }
        return tags!!
    }

    @Test
    fun receivedPushAddsItsItemToItsSection() {
        server.importFeed("push.xml")
        val push = { json: String -> OneSignal.deliverReceived(OSNotification(OSNotificationPayload("Zpráva", "", JSONObject().put("jsonItem", json)))) }
        // This payload is cut-off JSON. The assertions need only the later, whole payload to land,
        // so a bad payload must not stop the handler from taking the next one.
        push("{\"guid\": 99, ")
        push("{\"guid\": 99, \"sectionGuid\": 1, \"title\": \"Z pushe\"}")
        waitFor("pushed item") { item(99) != null }
        // The item goes to the section named by sectionGuid in the payload, here 1.
        assertEquals(1L, item(99)!!.sectionGuid)
        val activity = startMainActivity()
        activity.open(SchemeHandler.getSectionFragment(offMain { App.database.sectionDao().loadFullByUrl("cityguide://section") }!!.toBrief())!!)
        waitFor("list shows it") { activity.texts().contains("Z pushe") }
    }

    @Test
    fun openedPushStartsMainActivityWithItsExtras() {
        // The guid arrives as the string "21" and must come out as the long extra 21; itemType and
        // url are passed through unchanged.
        val byGuid = open(JSONObject().put("guid", "21").put("itemType", 2).put("url", "cityguide://search"))!!
        assertEquals(MainActivity::class.java.name, byGuid.component!!.className)
        assertEquals(21L, byGuid.getLongExtra(DEEPLINK_ITEM_GUID, 0))
        assertEquals(2, byGuid.getIntExtra(DEEPLINK_ITEM_TYPE, 0))
        assertEquals("cityguide://search", byGuid.getStringExtra(DEEPLINK_ITEM_URL))
        // With no guid key, the id inside jsonItem, here 7, becomes the guid extra, and the type
        // extra is set to -1. The default of 0 in the read would show a missing extra, so -1
        // proves the extra was put.
        val byJsonItem = open(JSONObject().put("jsonItem", "{\"id\": 7}"))!!
        assertEquals(7L, byJsonItem.getLongExtra(DEEPLINK_ITEM_GUID, 0))
        assertEquals(-1, byJsonItem.getIntExtra(DEEPLINK_ITEM_TYPE, 0))
        // A guid that is not a number gives no guid extra, which reads as the default 0, and the
        // notification's title and body travel as extras so the app can show them as a message.
        val message = open(JSONObject().put("guid", "x"), "Uzavírka", "Most je zavřený")!!
        assertEquals(0L, message.getLongExtra(DEEPLINK_ITEM_GUID, 0))
        assertEquals("Uzavírka", message.getStringExtra(DEEPLINK_ITEM_TITLE))
        assertEquals("Most je zavřený", message.getStringExtra(DEEPLINK_ITEM_BODY))
    }

    @Test
    fun startSyncsTagsWithTheConfiguredCategories() {
        // Sets an unknown tag plus a known category at "0", so the sync below has to remove one
        // tag and keep the user's opt-out.
        OneSignal.sendTag("stara_kategorie", "1")
        OneSignal.sendTag("aktuality", "0")
        OneSignalHandler.handleOnAppStart()
        // tags() waits for its own callback, and this waitFor repeats that until the stale tag is
        // gone.
        waitFor("sync") { !tags().has("stara_kategorie") }
        val tags = tags()
        // After the sync exactly nine tags remain: the configured categories. aktuality keeps its
        // "0", and zpravodaj, which was never sent, gets "1".
        assertEquals(9, tags.length())
        assertEquals("0", tags.getString("aktuality"))
        assertEquals("1", tags.getString("zpravodaj"))
    }

    @Test
    fun noneAppIdLeavesPushOff() {
        // Drains what the app's start left on the main looper before the app id is changed.
        idle()
        // Changes the manifest meta-data that Robolectric serves for the package, so the next
        // initialize reads "none" as the OneSignal app id.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData.putString("onesignal_app_id", "none")
        OneSignal.deleteTag("zpravodaj")
        app.initialize()
        idle()
        // The sync in the previous test sets zpravodaj to "1", so its absence after initialize
        // shows that the tag sync did not run.
        assertTrue(!tags().has("zpravodaj"))
    }

    @Test
    fun geofenceNotificationIsPostedRecordedAndOpensItsItem() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The runnable runs on the test thread, so the notification is posted by the time run
        // returns.
        ShowNotifRunnable(ItemFull().apply { guid = 21 }, GeofenceNotif("Jste u radnice", "Prohlídky každý den"), manager).run()
        // single fails unless exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Geofence_channel", notification.channelId)
        assertNotNull(manager.getNotificationChannel("Geofence_channel"))
        assertEquals("Jste u radnice", shadowOf(notification).contentTitle)
        // Showing the notification must also record, per item guid, that it was shown.
        assertNotNull(CityguidePrefs.getNotificationShown(21))
        assertEquals(21L, shadowOf(notification.contentIntent).savedIntent.getLongExtra(DEEPLINK_ITEM_GUID, 0))
        // a second item's notification opens that item, and the first one still opens its own
        ShowNotifRunnable(ItemFull().apply { guid = 22 }, GeofenceNotif("Jste u hradu", ""), manager).run()
        // Both guids must be found, so the second notification must neither replace the first nor
        // overwrite the extras of the first PendingIntent.
        assertEquals(setOf(21L, 22L), shadowOf(manager).allNotifications.map { shadowOf(it.contentIntent).savedIntent.getLongExtra(DEEPLINK_ITEM_GUID, 0) }.toSet())
    }

    @Test
    fun dailyWorkerImportsCountsAndTheDashboardShowsTheCount() {
        // The worker reads feed.xml, so it is served with push.xml's content; getValue throws if
        // push.xml was not loaded.
        server.feeds["feed.xml"] = server.feeds.getValue("push.xml")
        CityguidePrefs.saveLastMessageReleaseDate(Date())
        val request = OneTimeWorkRequest.Builder(MessagesWorker::class.java).build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        // Polls the request's WorkInfo until it reaches SUCCEEDED; a worker that fails or stays
        // unfinished makes waitFor time out after 10 s.
        waitFor("worker") { work.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        // The item with guid 12 must be stored by the import the worker ran.
        assertNotNull(item(12))
        assertEquals(1, CityguidePrefs.getNewMessagesCount())
        val activity = startMainActivity()
        // The list of shown texts must hold an element that is exactly "1", the unread count drawn
        // on the dashboard.
        waitFor("bubble") { activity.texts().contains("1") }
    }
}
