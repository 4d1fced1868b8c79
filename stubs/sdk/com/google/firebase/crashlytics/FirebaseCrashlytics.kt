// Stand-in for Firebase Crashlytics (not served by any registry): keeps logs and reported exceptions in memory, sends nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }

    /** Stand-in only: what was logged and reported, oldest first. */
    val logs = ArrayList<String>()
    val exceptions = ArrayList<Throwable>()

    fun log(message: String) {
        logs.add(message)
    }

    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }
}
