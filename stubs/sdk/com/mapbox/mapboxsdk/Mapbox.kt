// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): keeps the access token, talks to no server.
package com.mapbox.mapboxsdk

import android.content.Context

/** Holds the access token given at start-up. */
class Mapbox private constructor(val context: Context, val accessToken: String?) {
    companion object {
        private var instance: Mapbox? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, accessToken: String?): Mapbox =
            instance ?: Mapbox(context.applicationContext ?: context, accessToken).also { instance = it }
    }
}
