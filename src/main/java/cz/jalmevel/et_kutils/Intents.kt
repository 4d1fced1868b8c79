/*
 * Builds intents for the browser, dialer, mail, SMS, calendar and maps, and starts them through
 * startSafe. startSafe adds a new-task flag outside activities and turns a missing handler into a
 * toast and false. ChromeTabUtils opens a custom tab and falls back to the plain browser intent
 * through the same path.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import java.util.Date

/**
 * Intenty pro prohlížeč, telefon, e-mail, SMS a kalendář.
 */
object IntentUtils {

    /**
     * newTask is needed when the intent will be started from a non-activity context.
     */
    fun browseURL(url: String, newTask: Boolean = false): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /**
     * Otevře vytáčení čísla (bez volání).
     */
    fun callPhoneNumber(number: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim()))

    /**
     * A null address gives a bare mailto: with no recipient.
     */
    fun sendEmail(address: String?): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address?.trim() ?: "")))

    fun sendSms(text: String, phone: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone.trim())).putExtra("sms_body", text)

    /**
     * Nová událost v kalendáři; bez konce trvá hodinu.
     */
    fun addToCalendar(title: String, start: Date, end: Date?, text: String, place: String): Intent? =
        Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, text)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, place)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end?.time ?: (start.time + 60 * 60 * 1000))

    /**
     * Spustí [intent]; když ho nic neobslouží, ukáže toast.
     */
    fun startSafe(context: Context, intent: Intent): Boolean {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // flag is added to the caller's own intent object.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught; other failures of startActivity propagate.
            context.toast(context.getString(R.string.kutils_no_app))
            false
        }
    }
}

fun Any.startSafe(context: Context, intent: Intent): Boolean = IntentUtils.startSafe(context, intent)

/**
 * A fragment without a context starts nothing and returns false.
 */
fun Any.startSafe(fragment: Fragment, intent: Intent): Boolean =
    fragment.context?.let { IntentUtils.startSafe(it, intent) } ?: false

/**
 * Custom tab v barvě [color]; bez prohlížeče s custom taby otevře url běžně.
 */
object ChromeTabUtils {

    fun launch(url: String, color: Int, activity: Activity? = null) {
        val context: Context = activity ?: appContext
        val tab = CustomTabsIntent.Builder().setToolbarColor(color).build()
        // Without an activity, the tab starts from appContext, which needs the new-task flag.
        if (activity == null) tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            tab.launchUrl(context, Uri.parse(url))
        } catch (e: ActivityNotFoundException) {
            // This is reached when no app handles the custom tab. The plain view intent then goes
            // through startSafe, which shows a toast if that fails too.
            IntentUtils.startSafe(context, IntentUtils.browseURL(url))
        }
    }
}

/**
 * Navigace z aktuální polohy do bodu v mapové aplikaci.
 */
fun navigateFromHeretoB(activity: Activity, lat: Double, lng: Double, title: String) {
    // The geo uri puts the coordinates in q, with the encoded title as their label in parentheses.
    IntentUtils.startSafe(activity, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$lat,$lng(${Uri.encode(title)})")))
}

fun navigateFromHeretoB(fragment: Fragment, activity: Activity, lat: Double, lng: Double, title: String) {
    // Skipped when the fragment is not added, so a callback arriving after it left its activity
    // starts nothing.
    if (fragment.isAdded) navigateFromHeretoB(activity, lat, lng, title)
}
