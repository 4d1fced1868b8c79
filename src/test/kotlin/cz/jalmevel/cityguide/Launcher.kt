/*
 * Runs as a single Robolectric test used as a tool rather than a check. It reads its inputs from
 * system properties, serves the given feeds, imports them, opens MainActivity and saves what the
 * screen shows. The import must finish before the activity is built. The screen then gets a fixed
 * wall-clock time to settle before it is drawn.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityserver.CityServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`mvn -B test -Pstart -Dfeeds=DIR [-Durl=cityguide://...|-Dguid=N] [-Dout=FILE]`, see
 * README): runs the replacement of the city's servers on 127.0.0.1 with the feed files of DIR, points the
 * app's settings at it, imports the feeds as the start does, launches MainActivity through the manifest
 * (with the url or item guid as a deep link), then writes a picture of the screen (FILE.png) and its texts
 * (FILE.txt, also printed).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @Test
    fun start() {
        // Relative feed and output paths are resolved against this root, which defaults to the
        // parent directory.
        val root = File(System.getProperty("root") ?: "..")
        val feeds = File(System.getProperty("feeds")!!).let { if (it.isAbsolute) it else File(root, it.path) }
        // A blank "out" counts as missing and falls back to target/screen.
        val out = File(System.getProperty("out")?.takeIf { it.isNotBlank() } ?: "target/screen").let { if (it.isAbsolute) it else File(root, it.path) }
        CityServer(feeds).use { server ->
            feeds.listFiles { f -> f.name.endsWith(".xml") }!!.sortedBy { it.name }.forEach { CityguidePrefs.addTestXmlUrl(server.url + "feeds/" + it.name) }
            server.pointConfig(App.config)
            var imported = false
            // The config's debug urls come first, then the test feeds; the callback flips the flag
            // that the next line waits on.
            CityguidePreparatorRepository.importFeeds(App.config.importDebugUrls + CityguidePrefs.getTestXmlUrls()) { imported = true }
            waitFor("import") { imported }
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            System.getProperty("url")?.takeIf { it.isNotBlank() }?.let { intent.putExtra(DEEPLINK_ITEM_URL, it) }
            // The guid must parse as a Long, or toLong throws before the activity starts.
            System.getProperty("guid")?.takeIf { it.isNotBlank() }?.let { intent.putExtra(DEEPLINK_ITEM_GUID, it.toLong()) }
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // Gives the screen 1500 ms of wall-clock time while waitFor keeps the looper running.
            val settled = System.currentTimeMillis() + 1500
            waitFor("screen") { System.currentTimeMillis() > settled }
            val decor = activity.window.decorView
            // The NATIVE graphics mode lets the decor view draw real pixels into this bitmap.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            out.parentFile?.mkdirs()
            File(out.path + ".png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = activity.texts().filter { it.isNotBlank() }
            File(out.path + ".txt").writeText(texts.joinToString("\n"))
            println("Screen: ${out.path}.png\n" + texts.joinToString("\n"))
        }
    }
}
