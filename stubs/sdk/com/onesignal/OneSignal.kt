// Stand-in for the OneSignal SDK 3.x (not served by any registry): keeps tags in memory and hands test-delivered notifications to the app's handlers.
package com.onesignal

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

/**
 * No server: tags live in memory, the player id is made at init and stored where the SDK keeps
 * it (prefs "OneSignal", key "GT_PLAYER_ID"), and notifications arrive only through
 * [deliverReceived] and [deliverOpened].
 */
object OneSignal {

    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    fun interface NotificationReceivedHandler {
        fun notificationReceived(notification: OSNotification)
    }

    fun interface NotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenResult)
    }

    interface GetTagsHandler {
        fun tagsAvailable(tags: JSONObject?)
    }

    /** The display and unsubscribe options are accepted; the stand-in shows no notifications itself. */
    class Builder internal constructor(private val context: Context) {
        private var received: NotificationReceivedHandler? = null
        private var opened: NotificationOpenedHandler? = null

        fun inFocusDisplaying(displayOption: OSInFocusDisplayOption) = this
        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this
        fun setNotificationReceivedHandler(handler: NotificationReceivedHandler) = apply { received = handler }
        fun setNotificationOpenedHandler(handler: NotificationOpenedHandler) = apply { opened = handler }

        fun init() {
            receivedHandler = received
            openedHandler = opened
            val prefs = context.getSharedPreferences(OneSignal::class.java.simpleName, Context.MODE_PRIVATE)
            if (prefs.getString("GT_PLAYER_ID", null) == null) {
                prefs.edit().putString("GT_PLAYER_ID", UUID.randomUUID().toString()).apply()
            }
        }
    }

    private val tags = LinkedHashMap<String, String>()
    private var receivedHandler: NotificationReceivedHandler? = null
    private var openedHandler: NotificationOpenedHandler? = null

    @JvmStatic
    fun startInit(context: Context) = Builder(context.applicationContext ?: context)

    /** The stand-in collects no location, so there is nothing to share. */
    @JvmStatic
    fun setLocationShared(enable: Boolean) {}

    /** As in the SDK, an empty value deletes the tag. */
    @JvmStatic
    fun sendTags(keyValues: JSONObject) = keyValues.keys().forEach { sendTag(it, keyValues.optString(it)) }

    @JvmStatic
    fun sendTag(key: String, value: String) {
        if (value.isEmpty()) tags.remove(key) else tags[key] = value
    }

    @JvmStatic
    fun deleteTag(key: String) {
        tags.remove(key)
    }

    /** Answers later on the main looper, as the SDK answers after asking its server. */
    @JvmStatic
    fun getTags(handler: GetTagsHandler) {
        val copy = JSONObject(tags)
        Handler(Looper.getMainLooper()).post { handler.tagsAvailable(copy) }
    }

    /** Stand-in only: a notification arrives; the app's received handler (if init ran) gets it. */
    @JvmStatic
    fun deliverReceived(notification: OSNotification) {
        receivedHandler?.notificationReceived(notification)
    }

    /** Stand-in only: the user opens a notification; the app's opened handler (if init ran) gets it. */
    @JvmStatic
    fun deliverOpened(result: OSNotificationOpenResult) {
        openedHandler?.notificationOpened(result)
    }
}

class OSNotification(@JvmField val payload: OSNotificationPayload)

class OSNotificationOpenResult(@JvmField val notification: OSNotification)
