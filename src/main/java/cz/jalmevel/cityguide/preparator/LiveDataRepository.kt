/*
 * Exposes the device location as LiveData without requesting location updates. Each time the
 * LiveData gains an active observer, it checks permission and reads the last known fix once.
 */
package cz.jalmevel.cityguide.preparator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.appContext

object LiveDataRepository {
    /**
     * Whether location is permitted, with the newest last known location of the device's
     * providers (null without permission or fix). Read again whenever it gets an observer.
     */
    val locationLiveData: LiveData<Pair<Boolean, Location?>> = object : LiveData<Pair<Boolean, Location?>>() {
        override fun onActive() {
            // Either the fine or the coarse location permission counts as permitted.
            val permitted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = if (!permitted) null else try {
                // Only enabled providers are read, and providers without a fix drop out; if none
                // remain the location is null. For example, fixes timed 100 and 200 give the one
                // at 200.
                lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            }
            value = permitted to location
        }
    }
}
