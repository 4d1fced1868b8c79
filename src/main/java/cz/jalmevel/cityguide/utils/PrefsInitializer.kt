package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import cz.jalmevel.et_kutils.appContext

/** Opens the main store of [CityguidePrefs]. */
class PrefsInitializer : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = appContext.getSharedPreferences("cityguide_prefs", Context.MODE_PRIVATE)
}

/** Opens the survey store of [CityguidePrefs]. */
class PrefsSurveyInitializer : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = appContext.getSharedPreferences("cityguide_prefs_survey", Context.MODE_PRIVATE)
}

/** When the geofence notification of item [guid] was last shown (ms). */
data class GeonotifTime(val guid: Long, var shownTime: Long)

/** Title and text of a geofence notification. */
data class GeofenceNotif(val title: String?, val text: String?)

object CityguidePrefsCache {
    /** Marks the section as read now: its bubble of new messages is cleared. */
    fun setSectionReadNow(guid: Long) {
        CityguidePrefs.setItemCountShowDate(guid)
        CityguidePrefs.clearNewMessagesCount()
    }
}
