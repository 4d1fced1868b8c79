package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.fragment.DashboardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appAndMainActivityStartThroughTheManifest() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(cz.brarivel.application.Config::class.java, App.config.javaClass)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment)
    }
}
