/*
 * Helpers shared by the Robolectric tests: a per-test server, feed import, Room calls run off the
 * main thread, starting MainActivity, and reading what the view tree shows. Background work such
 * as Room queries and HTTP calls posts its results back to the main looper, which Robolectric runs
 * only when it is idled. So waitFor alternates idling the looper with checking a condition, and
 * the other helpers call it or idle() after acting.
 */
package cz.jalmevel.cityguide

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityserver.CityServer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The city's server replacement for one test, with the app's config pointed at it and the feeds
 * of src/test/resources/feeds served at feeds/NAME.
 */
fun startServer(): CityServer = CityServer().also { server ->
    CityServer::class.java.getResource("/feeds")?.let { dir ->
        java.io.File(dir.toURI()).listFiles()?.forEach { server.feeds[it.name] = it.readText() }
    }
    // Called after the feeds are loaded, so the app's config points at this server from then on.
    server.pointConfig(App.config)
}

/** Imports feeds/NAME into the database, as the start and the UPDATE control do. */
fun CityServer.importFeed(name: String) =
        assertNotNull("feed $name", offMain { CityguidePreparatorRepository.importFeed(url + "feeds/" + name) })

/** Runs [block] on a background thread and returns its result (Room refuses the main thread). */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().run { submit(Callable(block)).get().also { shutdown() } }

/**
 * setup takes the activity through create, start and resume; idle then runs what those steps
 * posted.
 */
fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** Runs the main looper while background work (Room, HTTP) posts back, until [done] or 10 s. */
fun waitFor(message: String = "condition", done: () -> Boolean) {
    // The deadline is wall-clock time, 10 s after the first call.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // Runs the tasks that background threads have posted to the main looper so far.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Fails the test with the message once the deadline has passed.
        assertTrue("timed out waiting for $message", System.currentTimeMillis() < end)
        // The short sleep lets background threads move on before the next check.
        Thread.sleep(10)
    }
}

/**
 * Runs only what is already queued on the main looper and does not wait for background work.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The screen shown in MainActivity's container. */
val MainActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.container)

/** Opens [fragment] in MainActivity as the app's navigator does, and waits for it. */
fun MainActivity.open(fragment: Fragment): Fragment {
    // Waits for this exact fragment instance (===) in the container with its view created, so a
    // screen with the same class does not count.
    navigator.navigate(fragment)
    waitFor("screen") { screen === fragment && fragment.view != null }
    return fragment
}

/** The texts shown on the screen. */
fun MainActivity.texts(): List<String> {
    val texts = mutableListOf<String>()
    fun collect(v: View) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!v.isShown) return
        // EditTexts and empty texts are kept here, unlike in View.texts.
        if (v is TextView) texts += v.text.toString()
        if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
    }
    collect(window.decorView)
    return texts
}

/** Runs the main looper for half a second of its clock (delayed posts, animations). */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

/** The non-empty texts shown in this view and below it. */
fun View.texts(): List<String> = when {
    // A view that is not shown contributes nothing, and neither does anything below it.
    !isShown -> listOf()
    // Empty texts are dropped.
    this is TextView -> listOf(text.toString()).filter { it.isNotEmpty() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> listOf()
}

/** This view and the views below it of [type], shown or not. */
fun <T : View> View.find(type: Class<T>): List<T> = (if (type.isInstance(this)) listOf(type.cast(this)!!) else listOf()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).find(type) } } ?: listOf())
