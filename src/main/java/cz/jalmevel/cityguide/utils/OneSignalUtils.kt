/*
 * Returns the OneSignal player id stored under GT_PLAYER_ID in the preferences file named after
 * the OneSignal class. If none is stored, it returns "X_" plus a RandomString(32) value, which is
 * not saved, so each call then gives a different id.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.RandomString
import cz.jalmevel.et_kutils.appContext

class OneSignalUtils {
    companion object {
        fun getId(): String {
            val prefsName: String = OneSignal::class.java.simpleName
            return (
                    appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            .getString("GT_PLAYER_ID",
                                    "X_" + RandomString(32).nextString()
                            )
                        ?: ("X_" + RandomString(32).nextString()))
        }
    }
}
