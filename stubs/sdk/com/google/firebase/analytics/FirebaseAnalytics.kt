// Stand-in for Firebase Analytics (not served by any registry): keeps the logged events in memory, sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }

    /** Stand-in only: the events logged so far, oldest first, as name and parameters. */
    val loggedEvents = ArrayList<Pair<String, Bundle?>>()

    /**
     * Only records the event in memory; the real SDK also uploads it.
     */
    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
    }
}
