/*
 * Posts a geofence notification for one item when run. An intent to MainActivity carries the item
 * guid as a deep-link extra and is wrapped in a PendingIntent. The notification takes its title
 * and text from geofenceNotif. Afterwards the guid is recorded in CityguidePrefs as shown.
 */
package cz.jalmevel.cityguide

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.GeofenceNotif
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETBitmap
import java.util.Random

/**
 * Shows the geofence notification for an item
 */
internal class ShowNotifRunnable(
	val item: ItemFull,
	val geofenceNotif: GeofenceNotif?,
	val notificationManager: NotificationManager?
) : Runnable {

	override fun run() {
		val intent = Intent(appContext, MainActivity::class.java).apply {
			flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
			putExtra(DEEPLINK_ITEM_GUID, item.guid)
			// replaces the flags set above
			flags =
				(Intent.FLAG_ACTIVITY_CLEAR_TOP
					or Intent.FLAG_ACTIVITY_SINGLE_TOP
					)
		}


		// The request code is the item guid as an Int, so items with different codes get separate
		// PendingIntents and their extras do not overwrite each other.
		val pendingIntent = PendingIntent.getActivity(
			/*context*/ appContext, /*requestCode*/ item.guid.toInt(), /*intent*/
			intent, /*flags*/
			0
		)

		var largeIconBitmap = appContext.getETBitmap(R.drawable.ic_onesignal_large_icon_default)

		// On Android 8 and later, a "Geofence_channel" channel must already be registered, or the
		// notification is not shown.
		val notification = NotificationCompat.Builder(appContext, "Geofence_channel")
			.setContentTitle(geofenceNotif?.title)
			.setContentText(geofenceNotif?.text)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_stat_onesignal_default)
			.setLargeIcon(largeIconBitmap)
			.setContentIntent(pendingIntent).build()

		// android title/message in the statusbar
		notificationManager?.notify(Random().nextInt(), notification)

		// remember that the notification for this item was shown
		CityguidePrefs.addNotificationShown(item.guid)
	}

}
