/*
 * Holds the process-wide context that the library's helpers read. BaseApp stores itself in
 * appContext in onCreate before calling initialize, so subclasses may use appContext there.
 * Reading it before onCreate throws, because the property is lateinit.
 */
package cz.jalmevel.et_kutils

import android.app.Application
import android.content.Context
import android.os.Build

/**
 * Kontext aplikace, nastaví ho [BaseApp.onCreate].
 */
lateinit var appContext: Context
    internal set

/**
 * Základ aplikace: nastaví [appContext] a zavolá [initialize].
 */
open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        initialize()
    }

    /**
     * Inicializace aplikace, volá se z onCreate.
     */
    open fun initialize() {
    }

    /**
     * True při běhu pod Robolectricem.
     */
    fun isRunningTest(): Boolean = Build.FINGERPRINT == "robolectric"
}
