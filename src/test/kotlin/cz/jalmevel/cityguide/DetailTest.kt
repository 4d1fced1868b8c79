/*
 * Drives the item detail screen of MainActivity under Robolectric against a local CityServer that
 * serves detail.xml. The tests check the order of the detail's blocks, the intents and screens
 * each block opens, the toolbar's favourite, share, edit and delete actions, rating and booking.
 * setUp rewrites the feed for the running server, imports it, and only then starts the activity.
 * tearDown signs out and closes the server, so no sign-in or server survives into the next test.
 * The private helpers read only shown views, and every interaction is followed by idle or waitFor,
 * so each assertion sees the screen after the main looper has run.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.fragment.BookingFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.fragment.QrCodeFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.UserInfo
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityserver.CityServer
import cz.jalmevel.cityserver.editorData
import cz.jalmevel.et_gallery.PhotoPagerFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h5000dp")
class DetailTest {
    private lateinit var server: CityServer
    private lateinit var activity: MainActivity
    /**
     * The shadow application records started activities; started() reads them from it, and one
     * test uses it to make unresolvable intents fail.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        server = startServer()
        server.feeds["detail.xml"] = server.feeds.getValue("detail.xml").replace("http://server/", server.url)
        server.importFeed("detail.xml")
        // The activity starts only after the import, so the database already holds items 5001 and
        // the others when a detail is opened.
        activity = startMainActivity()
    }

    @After
    fun tearDown() {
        // FirebaseAuth is a process-wide instance, so the sign-in done by the rating test would
        // otherwise carry over into later tests.
        FirebaseAuth.getInstance().signOut()
        server.close()
    }

    /**
     * Opens the fragment on the activity and waits until the given text is among the shown texts.
     * It returns the same fragment, so callers can chain on it.
     */
    private fun detail(f: DetailFragment, shows: String) = f.also { activity.open(it); waitFor(shows) { shows in texts() } }
    /**
     * "Lípa" belongs to the item's list of places, so its presence is taken as the sign that the
     * detail of 5001 has been built.
     */
    private fun radnice(f: DetailFragment = DetailFragment.newInstance(itemGuid = 5001)) = detail(f, "Lípa")
    /**
     * Room's LiveData computes its value only while it has an active observer. The empty
     * observeForever starts the query, and waitFor then polls until the value arrives. single()
     * fails unless exactly one item has the guid.
     */
    private fun item(guid: Long): ItemFull = App.database.itemDao().loadByGuids(listOf(guid)).run {
        observeForever {}
        waitFor("item") { value != null }
        value!!.single()
    }

    /**
     * Depth-first and parent-before-children, so the order of the result follows the view tree. A
     * hidden view drops its whole subtree, which keeps texts that the user cannot see out of the
     * assertions.
     */
    private fun views(v: View? = activity.screen?.view): List<View> = if (v == null || !v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())
    /**
     * Blank texts and the "›" marker are dropped, so the expected lists name only content texts.
     */
    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() && it != "›" }
    /**
     * A label inside a row usually has no click listener of its own. The loop climbs parents until
     * one does, performs the click there, and then idles the looper so the click's effects are
     * visible.
     */
    private fun click(v: View) {
        var clickable = v
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        clickable.performClick()
        idle()
    }
    /**
     * Matches the first shown TextView whose whole text equals the given text. It throws if no
     * such view is shown.
     */
    private fun click(text: String) = click(views().first { it is TextView && it.text.toString() == text })
    /**
     * nextStartedActivity removes the intent it returns. Each call therefore waits for a newly
     * started activity and never sees one that an earlier call has already read.
     */
    private fun started(text: String? = null): Intent {
        text?.let { click(it) }
        var started: Intent? = null
        waitFor("intent") { app.nextStartedActivity.also { started = it } != null }
        return started!!
    }
    /**
     * Presses back through the dispatcher, as the system back gesture would, and waits for the
     * given text to show again; by default that is the detail of 5001.
     */
    private fun back(shows: String = "Lípa") {
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor(shows) { shows in texts() }
    }
    private fun toolbarItem(title: String) = activity.findViewById<Toolbar>(R.id.toolbar).menu.children.firstOrNull { it.title == title }
    /**
     * Invoking the MenuItemImpl runs the item's action as a tap would, whether the item is shown
     * on the bar or sits in the overflow menu.
     */
    private fun tap(title: String) = (toolbarItem(title) as MenuItemImpl).invoke().also { idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun yes() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }

    @Test
    fun opensByGuidAndByItemWithItsPoisAndLeavesWithoutArguments() {
        // Opening by guid goes through the navigator, which finds the item itself. The next
        // assertion opens with an already loaded ItemFull and must give the same first text, the
        // title.
        activity.navigator.navigateToDetail(itemGuid = 5001)
        waitFor("POIs") { "Lípa" in texts() }
        assertEquals("Detail", activity.supportActionBar?.title)
        assertEquals("Radnice", radnice(DetailFragment.newInstance(item(5001))).let { texts()[0] })
        // A DetailFragment created without arguments shows a toast. The previous detail stays on
        // screen, which is why "Lípa" is still found below.
        activity.navigator.navigate(DetailFragment())
        idle()
        assertEquals("Obsah není dostupný", ShadowToast.getTextOfLatestToast())
        assertTrue("Lípa" in texts())
    }

    @Test
    fun showsTheBlocksOfTheItemInOrder() {
        radnice()
        // Texts come in layout order, block by block. "Komentáře" appears twice because both the
        // ratings block and the comments block carry that heading.
        assertEquals(listOf("Radnice", "12 / 40", "středa 1. 5. 10–12 hod.", "Velké náměstí 1", "Vstupenky", "Rezervovat",
            "Zobrazit na mapě", "Otevřeno denně, pište na info@city.example.", "Blíží se akce", "Koncert na náměstí", "Úřední hodiny", "Po–Pá 8–16",
            "Zobrazit online", "Místa", "Kašna", "Lípa", "Slevové kódy", "JARO10", "Přílohy", "Ceník", "Příloha 2",
            "Kontaktní údaje", "Podatelna", "radnice@city.example", "https://radnice.example", "abc123x", "Pokladna",
            "pokladna@city.example", "Kudy z nudy", "Kontakty", "JN", "Jan Novák", "starosta", "Komentáře",
            "Technické služby\nOpraveno", "Hodnocení", "(0)", "Hodnotit", "Komentáře", "Platby", "Vstupné QR", "DMS platba"), texts())
        // The "12 / 40" text and the bar agree: progress is the free count and max is the total.
        val parking = views().filterIsInstance<ProgressBar>().single { it.id == R.id.parkingProgress }
        assertEquals(12 to 40, parking.progress to parking.max)
    }

    @Test
    fun eachBlockStartsItsAction() {
        radnice()
        // The date block starts an ACTION_INSERT intent, the calendar's insert-event action.
        assertEquals(Intent.ACTION_INSERT, started("středa 1. 5. 10–12 hod.").action)
        assertEquals("https://tickets.example/radnice", started("Vstupenky").dataString)
        assertEquals("https://www.city.example/radnice", started("Zobrazit online").dataString)
        assertEquals("https://www.city.example/files/cenik.pdf", started("Ceník").dataString)
        assertEquals("https://files.example/plan.doc", started("Příloha 2").dataString)
        // An sms intent carries the number in its smsto: data and the message in "sms_body". The
        // two are joined with a space, so one string checks both.
        started("DMS platba").run { assertEquals("smsto:90211 RADNICE", "$dataString ${getStringExtra("sms_body")}") }
        val body = views().filterIsInstance<TextView>().single { it.text.startsWith("Otevřeno") }
        (body.text as Spanned).run { getSpans(0, length, ClickableSpan::class.java).single().onClick(body) }
        assertEquals("mailto:info@city.example", started().dataString)

        // A discount code opens a dialog whose message is the code itself. The dialog is dismissed
        // so that the next clicks reach the detail.
        click("JARO10")
        assertEquals("JARO10", dialog().findViewById<TextView>(android.R.id.message)?.text)
        dialog().dismiss()
        // The address and the map button both open SectionMapFragment, and booking opens
        // BookingFragment. back() after each one checks that the detail returns.
        for ((text, screen) in listOf("Velké náměstí 1" to SectionMapFragment::class, "Zobrazit na mapě" to SectionMapFragment::class,
                "Rezervovat" to BookingFragment::class)) {
            click(text)
            assertTrue(text, screen.isInstance(activity.screen))
            back()
        }
        click("Vstupné QR")
        assertTrue(activity.screen is QrCodeFragment)
        // The QR screen shows only the payment text, so single() also proves that nothing else is
        // shown.
        assertEquals("Účet: 123456789/0800\nČástka: 100.00 CZK\nVS: 5001", texts().single())
        back()
        // A place and an event each open their own detail, whose first text is their title.
        for (poi in listOf("Kašna", "Koncert na náměstí")) {
            click(poi)
            waitFor(poi) { texts().firstOrNull() == poi }
            back()
        }
        // checkActivities(true) makes startActivity fail for intents that no activity resolves.
        // The sms block then shows the "no app" toast instead of starting anything.
        app.checkActivities(true)
        click("DMS platba")
        assertEquals(activity.getString(R.string.kutils_no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun contactTypesDialMailOpenTheWebOrShareTheDataBox() {
        radnice()
        // Each contact line starts an intent whose data is the matching uri. Phone numbers keep
        // their spaces after "tel:".
        for ((text, uri) in listOf("Podatelna" to "tel:+420 382 000 111", "radnice@city.example" to "mailto:radnice@city.example",
                "https://radnice.example" to "https://radnice.example", "Pokladna" to "tel:+420 382 000 333",
                "pokladna@city.example" to "mailto:pokladna@city.example", "Kudy z nudy" to "https://kudy.example/radnice"))
            assertEquals(text, uri, started(text).dataString)
        // The data box id is not opened but shared: the started intent is a chooser whose
        // EXTRA_INTENT carries the id as EXTRA_TEXT.
        assertEquals("abc123x", started("abc123x").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        // Climbs from the label to the row that sits directly in the RecyclerView, because the
        // accessibility description is set on the row and not on the label.
        val phone = generateSequence(views().first { it is TextView && it.text == "Podatelna" }) { it.parent as? View }.first { it.parent is RecyclerView }
        assertTrue(phone.contentDescription.startsWith("Podatelna. "))
    }

    @Test
    fun headerTakesTheDownloadedFileBeforeTheUrlAndOpensTheGalleryAtThePhoto() {
        radnice()
        val header = views().filterIsInstance<ImageView>().first { it.id == R.id.widgetImageView }
        // The header's tag is a path under filesDir, showing that an already downloaded file is
        // used in place of the image url.
        assertTrue(header.tag.toString().startsWith(activity.filesDir.path))
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, header.scaleType)
        // A lambda, so the tags are read again after each screen change rather than once.
        val shown = { views().filterIsInstance<ImageView>().map { it.tag } }
        click(header)
        assertTrue(activity.screen is PhotoPagerFragment && header.tag in shown())
        back()
        // This image has no downloaded file, so its tag is the url. The gallery opened from it
        // must show that same url.
        click(views().filterIsInstance<ImageView>().single { it.tag == "https://img.example/b.jpg" })
        assertTrue(activity.screen is PhotoPagerFragment && "https://img.example/b.jpg" in shown())
    }

    @Test
    fun parkingBarNeedsFreeSlashTotal() {
        // Guid 5011 waits for "P1", 5012 for "P2" and 5013 for "P3" (guid - 5010). For the first
        // two the last text is the title itself, so no parking bar is shown. Only 5013, whose free
        // count reads "?", still shows a bar with the total.
        for ((guid, shown) in listOf(5011L to "P1", 5012L to "P2", 5013L to "? / 40")) {
            detail(DetailFragment.newInstance(itemGuid = guid), "P${guid - 5010}")
            assertEquals(shown, texts().last())
        }
    }

    @Test
    fun bodyTakesTextBlocksBeforeHtmlBeforePlainText() {
        // Item 5021 has text blocks, which win over its other body texts. Item 5022 has no blocks,
        // so its html is shown, heading and all.
        assertEquals(listOf("B1", "z bloků"), detail(DetailFragment.newInstance(itemGuid = 5021), "B1").let { texts() })
        assertEquals(listOf("B2", "Nadpis", "z html"), detail(DetailFragment.newInstance(itemGuid = 5022), "B2").let { texts() })
    }

    @Test
    fun toolbarSharesOnlineOnlyAndKeepsTheFavourite() {
        // sharable = true is what puts the "Sdílet" item on the toolbar.
        radnice(DetailFragment.newInstance(item(5001), sharable = true))
        tap("Oblíbené")
        assertEquals(setOf(5001L), CityguidePrefs.getFavoriteItems())
        // While the item is a favourite, the same toolbar item is described as removing it.
        assertEquals("Odebrat z oblíbených", toolbarItem("Oblíbené")?.contentDescription)
        tap("Oblíbené")
        assertTrue(CityguidePrefs.getFavoriteItems().isEmpty())

        val cm = activity.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so sharing counts as online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
        tap("Sdílet")
        // Sharing starts a chooser; its EXTRA_INTENT carries the title and the web address on two
        // lines.
        val shared = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("Radnice\nhttps://www.city.example/radnice", shared?.getStringExtra(Intent.EXTRA_TEXT))
        // With no active network info the share is refused with a toast, and no activity is
        // started.
        shadowOf(cm).setActiveNetworkInfo(null)
        tap("Sdílet")
        assertEquals("Chybí připojení k internetu", ShadowToast.getTextOfLatestToast())
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun ownEditorItemOffersEditAndDelete() {
        // The editor item's creator equals this device's OneSignal id, which makes the item the
        // user's own. It is given an empty SectionBrief as its parent section.
        val own = item(5001).apply { originaEditorItem = EditorItem(7, OneSignalUtils.getId()); parentSectionBrief = SectionBrief() }
        radnice(DetailFragment.newInstance(own))
        tap("Editovat")
        assertTrue(activity.screen is EventFragment)
        back()
        // The delete goes to the server's editor data. The item must be there under id 7 with the
        // same creator, and the assertion below checks that it is gone afterwards.
        server.editorData.items[7] = JSONObject().put("id", 7).put("creator", OneSignalUtils.getId())
        tap("Smazat")
        assertEquals("Opravdu smazat tento příspěvek?", dialog().findViewById<TextView>(android.R.id.message)?.text)
        yes()
        // Waits for both the "Smazáno" toast and the detail being closed.
        waitFor("deleted") { ShadowToast.getTextOfLatestToast() == "Smazáno" && activity.screen !is DetailFragment }
        assertTrue(server.editorData.items.isEmpty())
        // With a different creator the item is no longer the user's own, and neither edit nor
        // delete is offered.
        radnice(DetailFragment.newInstance(own.apply { originaEditorItem = EditorItem(7, "X_someone") }))
        assertNull(toolbarItem("Smazat") ?: toolbarItem("Editovat"))
    }

    @Test
    fun signedInUserRatesAndTheDetailShowsTheRating() {
        radnice()
        // Without a signed-in user, confirming the dialog leads to the profile screen for an
        // unverified email instead of to a rating.
        click("Hodnotit")
        yes()
        assertTrue(activity.screen is ProfileFragmentEmailNotVerified)
        back()
        FirebaseAuth.getInstance().signInForTest("jana@example.org", "Jana")
        click("Hodnotit")
        // Once signed in, the dialog holds a RatingBar and a comment field. The rating and comment
        // are sent with the positive button.
        dialog().findViewById<RatingBar>(R.id.ratingInput)!!.rating = 4f
        dialog().findViewById<EditText>(R.id.ratingComment)!!.setText("Pěkná radnice")
        yes()
        // The count goes from "(0)" to "(1)" and the comment is listed under the ratings.
        waitFor("rating") { "(1)" in texts() && "Pěkná radnice" in texts() }
        assertEquals(4f, views().filterIsInstance<RatingBar>().single().rating)
    }

    @Test
    fun bookingIsPrefilledOffersFreeTermsAndReservesOne() {
        // Stored user info prefills the booking form: first and last name are joined into one
        // field, then the email and phone fill the next two.
        CityguidePrefs.setUserInfo(UserInfo("Jana", "Nová", "jana@example.org", "777123456"))
        radnice()
        click("Rezervovat")
        val form = views()
        assertEquals(listOf("Jana Nová", "jana@example.org", "777123456"), form.filterIsInstance<EditText>().map { it.text.toString() })
        // Destructuring takes the first two spinners: the day, then the time term.
        val (days, terms) = form.filterIsInstance<Spinner>()
        // The terms load asynchronously, so the test waits for all 8 before selecting one.
        waitFor("terms") { terms.adapter?.count == 8 }
        // The day spinner offers 7 days, starting today.
        assertEquals(LocalDate.now().toString(), days.selectedItem)
        assertEquals(7, days.adapter.count)
        // Index 2 is the third term. The last assertion shows it was 11:00, because after booking
        // it no longer appears among the 7 free terms.
        terms.setSelection(2)
        idle()
        click("Odeslat rezervaci")
        waitFor("sent") { ShadowToast.getTextOfLatestToast() == "Rezervace odeslána" && activity.screen is DetailFragment }
        click("Rezervovat")
        val freeTerms = views().filterIsInstance<Spinner>()[1]
        waitFor("terms") { freeTerms.adapter?.count == 7 }
        assertFalse((0 until 7).any { freeTerms.adapter.getItem(it) == "11:00" })
    }
}
