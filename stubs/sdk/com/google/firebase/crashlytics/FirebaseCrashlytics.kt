// Stand-in for Firebase Crashlytics (not served by any registry): keeps logs in memory, sends nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }

    /** Stand-in only: what was logged, oldest first. */
    val logs = ArrayList<String>()

    fun log(message: String) {
        logs.add(message)
    }

    /**
     * Does nothing here, whereas Crashlytics records the throwable as a non-fatal report.
     */
    fun recordException(throwable: Throwable) {}
}
