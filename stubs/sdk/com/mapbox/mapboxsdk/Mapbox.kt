// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): takes the access token, talks to no server.
package com.mapbox.mapboxsdk

import android.content.Context

/** Start-up of the SDK; without a server the token is not needed. */
class Mapbox private constructor() {
    companion object {
        private val instance = Mapbox()

        /**
         * Both arguments are ignored here, whereas the SDK stores the context and the token.
         */
        @JvmStatic
        fun getInstance(context: Context, accessToken: String?): Mapbox = instance
    }
}
