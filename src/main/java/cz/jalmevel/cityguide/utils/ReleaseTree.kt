package cz.jalmevel.cityguide.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/** Release logging: drops verbose and debug logs, hands the rest to Crashlytics, errors with their exception. */
class ReleaseTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < Log.INFO) return
        FirebaseCrashlytics.getInstance().log(message)
        if (priority >= Log.ERROR && t != null) FirebaseCrashlytics.getInstance().recordException(t)
    }
}
