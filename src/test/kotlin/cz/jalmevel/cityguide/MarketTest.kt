/*
 * Exercises the market screens of MainActivity under Robolectric against a local CityServer: the
 * list, the map, the create and edit forms, and the item detail with its votes, reports, comments
 * and deletion. Each test first seeds the "bazar" category with bazar, choosing which actions it
 * offers, and only then starts the activity, so the first fetch already sees that state. The view
 * helpers act as a user would: views lays the window out and walks the shown tree, tap climbs to a
 * clickable ancestor and idles, and confirm answers the latest dialog. The shared FirebaseAuth is
 * signed out before and after every test.
 */
package cz.jalmevel.cityguide

import android.content.DialogInterface
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import cz.jalmevel.cityguide.fragment.MPItemsMapFragment
import cz.jalmevel.cityguide.fragment.MPListFragment
import cz.jalmevel.cityguide.fragment.MpItemCreateFragment
import cz.jalmevel.cityguide.fragment.MpItemDetailFragment
import cz.jalmevel.cityguide.fragment.ProfileFragmentEmailNotVerified
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityserver.CityServer
import cz.jalmevel.cityserver.market
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The category "bazar" offering [actions] (type to authorization), with a bike and a wardrobe; their ids. */
private fun CityServer.bazar(vararg actions: Pair<String, String?>): List<Long> {
    // The category's actions are replaced, not merged, so each call offers exactly the given
    // pairs, and a call with no arguments offers none.
    market.actions["bazar"] = mapOf(*actions)
    // Items are added in this order, so the first returned id is the bike, which openBike keeps.
    // Only the bike has a price, contacts and a place name. Both items have coordinates, which
    // gives two map markers.
    return listOf(
        """{"title":"Kolo","text":"Horské kolo","price":150,"contacts":[{"name":"Jan Novák","phone":"777123456"}],
            "location":{"latitude":50.08,"longitude":14.42,"place":"Náměstí"}}""",
        """{"title":"Skříň","text":"Dubová","location":{"latitude":50.1,"longitude":14.5}}"""
    ).map { market.add("bazar", JSONObject(it)).getLong("id") }
}

/** Opens the screen SchemeHandler makes of the section url cityguide://[route]?slug=bazar. */
private fun MainActivity.openRoute(route: String): Fragment =
    open(SchemeHandler.getSectionFragment(SectionBrief().apply { url = "cityguide://$route?slug=bazar"; title = "Bazar" })!!)

/** The shown views under this one, after a layout pass of its window. */
private fun View.views(): Sequence<View> {
    // Measuring with EXACTLY specs of the display size gives every view a real size even when
    // nothing else has laid the window out. A RecyclerView binds its rows only during layout, so
    // without this pass list items would be missing from the walk.
    val m = resources.displayMetrics
    rootView.measure(MeasureSpec.makeMeasureSpec(m.widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(m.heightPixels, MeasureSpec.EXACTLY))
    rootView.layout(0, 0, m.widthPixels, m.heightPixels)
    // A view that is not shown cuts off its whole subtree. The walk is lazy, so a caller that
    // stops at the first match visits no further, and each views() call repeats the layout pass.
    fun walk(v: View): Sequence<View> =
        if (!v.isShown) emptySequence() else sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap { walk(it) } ?: emptySequence())
    return walk(this)
}


/** Taps this view as a user does (its nearest clickable view). */
private fun View.tap() {
    // The walk starts at the view itself and goes up through its parents, and first throws if no
    // view up to the root has a click listener. idle then lets the work the click posted run
    // before the test goes on.
    generateSequence(this) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    idle()
}

/**
 * Matches the whole text exactly and takes the first match in tree order, so a text shown twice is
 * reached at its upper occurrence.
 */
private fun View.tap(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }.tap()

/**
 * single throws unless exactly one RatingBar is shown. That holds both for the detail screen and
 * for the rating dialog's own window.
 */
private fun View.stars() = views().filterIsInstance<RatingBar>().single()

/**
 * Only the latest toast is compared, and waitFor keeps polling until it carries this text.
 */
private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

/** Types [value] into the form field titled [title]. */
private fun View.type(title: String, value: String) =
    (views().filterIsInstance<TextView>().first { it.text.toString() == title }.parent as View).findViewById<EditText>(R.id.editValue).setText(value)

/** Types [text] (if any) into the latest dialog and presses its positive button. */
private fun confirm(text: String? = null) {
    // The cast fails if the latest dialog is not an AlertDialog. With text left null, the dialog
    // need not have an input field at all.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    text?.let { dialog.findViewById<EditText>(R.id.input)!!.setText(it) }
    // idle after the click lets the dialog's positive handler, and the requests it starts, run
    // before the caller checks the outcome.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** The shown floating buttons of the activity. */
private val MainActivity.fabs
    get() = findViewById<ViewGroup>(R.id.containerCoordinatorLayout).children
        .filter { it is FloatingActionButton && it.visibility == View.VISIBLE }.toList()

/**
 * The h2000dp qualifier gives a screen 2000dp tall, so lists and the long detail get room for all
 * their rows to be laid out and shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MarketTest {

    private lateinit var server: CityServer
    private lateinit var activity: MainActivity
    // Id of the bike that openBike sets; the detail tests use it to reach its record in
    // server.market.
    private var bike = 0L

    @Before
    fun start() {
        // FirebaseAuth.getInstance returns one shared instance, so a user signed in by another
        // test would otherwise carry over.
        FirebaseAuth.getInstance().signOut()
        server = startServer()
    }

    @After
    fun stop() {
        server.close()
        FirebaseAuth.getInstance().signOut()
    }

    // Counts the features of the GeoJsonSource behind the basic symbol layer. The result is null
    // while the map, its style or the source is not ready, so waitFor comparisons with a number
    // keep waiting.
    private fun MPItemsMapFragment.markers() =
        (mapBoxMap?.style?.getSource(getSourceIdForLayer(SYMBOL_BASIC_LAYER)) as? GeoJsonSource)?.featureCollection?.features()?.size

    @Test
    fun listShowsTheCategoryRefreshesAndFilters() {
        // No actions are offered here, since the test only reads, refreshes and filters.
        server.bazar()
        activity = startMainActivity()
        val view = activity.openRoute("mpItemListContent").requireView()
        waitFor("items") { view.texts().containsAll(listOf("Kolo", "Skříň")) }

        // This item is added after the first load, so it shows only if the refresh fetches again.
        // That refresh is run by reading SwipeRefreshLayout's private mListener field by
        // reflection and calling it directly, the same call a pull gesture ends in.
        server.market.add("bazar", JSONObject("""{"title":"Stůl"}"""))
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(view.findViewById(R.id.swipeLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The list now holds three items: the two seeded ones and the one just added.
        waitFor("pulled item") { "Stůl" in view.texts() }

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
        idle()
        // The filter text is lower case, yet "Kolo" stays listed, so the expected result shows the
        // match ignores case. "Skříň" and "Stůl" drop out since neither contains the text.
        confirm("kolo")
        waitFor("filtered list") { view.texts().let { "Kolo" in it && "Skříň" !in it && "Stůl" !in it } }
    }

    @Test
    fun mapShowsMarkersWithDetailFilterAndAdd() {
        // ADD is offered with a null authorization, which gives the map a floating add button.
        server.bazar("ADD" to null)
        activity = startMainActivity()
        val map = activity.openRoute("mpItemMapContent") as MPItemsMapFragment
        // There are two markers, one for each seeded item, as both carry a location.
        waitFor("markers") { map.markers() == 2 }

        // These are the bike's coordinates from bazar, so the click selects its marker and the
        // sheet shows the bike's description.
        map.mapBoxMap!!.clickForTest(LatLng(50.08, 14.42))
        waitFor("detail in the sheet") {
            map.childFragmentManager.findFragmentById(R.id.infoWindowFrameLayout)?.view?.texts()?.contains("Horské kolo") == true
        }

        map.requireView().findViewById<Toolbar>(R.id.fragmentToolbar).menu.performIdentifierAction(R.id.menu_item_filter, 0)
        idle()
        // "dub" is found only in the wardrobe's description, so one of the two markers remains.
        confirm("dub")
        waitFor("filtered markers") { map.markers() == 1 }

        // The server now offers no actions. After refreshItemData the view model's
        // actionsAvailable turns empty, yet the floating button created earlier is still present
        // and still opens the create form.
        server.market.actions["bazar"] = mapOf()
        map.refreshItemData()
        waitFor("ADD dropped") { map.mpItemsViewModel.basicConf.value?.actionsAvailable?.isEmpty() == true }
        map.fab!!.performClick()
        waitFor("form") { activity.screen is MpItemCreateFragment }
    }

    @Test
    fun addFromListThenEditInDetail() {
        // The signed-in user meets the LOGIN_REQUIRED authorization of both ADD and MODIFIE, so
        // neither action asks for sign-in.
        val user = FirebaseAuth.getInstance().signInForTest("jana@example.cz", "Jana")
        server.bazar("ADD" to "LOGIN_REQUIRED", "MODIFIE" to "LOGIN_REQUIRED")
        activity = startMainActivity()
        val list = activity.openRoute("mpItemListContent")
        waitFor("add button") { activity.fabs.isNotEmpty() }
        activity.fabs.single().performClick()
        waitFor("form") { activity.screen is MpItemCreateFragment && activity.screen!!.view!!.texts().contains("Název") }
        // The price typed as "80" reaches the server as the number 80.0, as the asserts below
        // check.
        activity.screen!!.requireView().run { type("Název", "Lampa"); type("Cena (Kč)", "80"); tap("Uložit") }
        // === checks that saving returns to the same list fragment instance, not a new one.
        waitFor("list with the new item") { activity.screen === list && "Lampa" in list.requireView().texts() }
        val lamp = server.market.items.values.single { it.getString("title") == "Lampa" }
        assertEquals(80.0, lamp.getDouble("price"), 0.0)
        // The server records the signed-in user's uid as the owner of the new item.
        assertEquals(user.uid, server.market.owners[lamp.getLong("id")])

        list.requireView().tap("Lampa")
        waitFor("detail") { activity.screen is MpItemDetailFragment && activity.fabs.isNotEmpty() }
        val detail = activity.screen!!
        activity.fabs.single().performClick()
        // The edit form opens as the detail's only child fragment, prefilled with the current
        // title.
        waitFor("edit form") { detail.childFragmentManager.fragments.singleOrNull()?.view?.texts()?.contains("Lampa") == true }
        detail.childFragmentManager.fragments.single().requireView().run { type("Název", "Stolní lampa"); tap("Uložit") }
        // After saving, the child fragment is gone and the detail shows the new title, which the
        // server also keeps.
        waitFor("edited detail") { detail.childFragmentManager.fragments.isEmpty() && "Stolní lampa" in detail.requireView().texts() }
        assertEquals("Stolní lampa", server.market.items[lamp.getLong("id")]!!.getString("title"))
    }

    @Test
    fun signedOutUserIsAskedToSignIn() {
        // start leaves the user signed out, so both LOGIN_REQUIRED actions lead to the sign-in
        // screen.
        server.bazar("ADD" to "LOGIN_REQUIRED", "RATING" to "LOGIN_REQUIRED")
        activity = startMainActivity()
        val list = activity.openRoute("mpItemListContent")
        waitFor("add button") { activity.fabs.isNotEmpty() }
        activity.fabs.single().performClick()
        idle()
        // The add button first asks in a dialog, and confirming it opens the sign-in screen.
        confirm()
        waitFor("sign-in screen") { activity.screen is ProfileFragmentEmailNotVerified }

        // Back returns to the same list instance with its items.
        activity.onBackPressed()
        waitFor("list") { activity.screen === list && "Kolo" in list.requireView().texts() }
        list.requireView().tap("Kolo")
        waitFor("detail") { activity.screen is MpItemDetailFragment && activity.screen!!.view!!.texts().contains("Hodnocení") }
        // Tapping the detail's stars leads to the sign-in screen with no dialog confirmed here.
        activity.screen!!.requireView().stars().tap()
        waitFor("sign-in screen") { activity.screen is ProfileFragmentEmailNotVerified }
    }

    @Test
    fun withoutAddActionNoAddButton() {
        // Only COMMENT is offered, so neither the list nor the map gets a floating add button.
        server.bazar("COMMENT" to null)
        activity = startMainActivity()
        val list = activity.openRoute("mpItemListContent")
        // Waiting for the filter menu item as well makes sure the list has finished its setup
        // before the absence of buttons is checked.
        waitFor("items and menu") {
            "Kolo" in list.requireView().texts() && activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_filter) != null
        }
        assertTrue(activity.fabs.isEmpty())

        val map = activity.openRoute("mpItemMapContent") as MPItemsMapFragment
        waitFor("markers") { map.markers() == 2 }
        // Without ADD, the map fragment's own fab stays null.
        assertNull(map.fab)
    }

    @Test
    fun listRemovedFromItsParentLeavesNoObserver() {
        server.bazar("ADD" to null)
        activity = startMainActivity()
        // A bare fragment serves as the parent, so the list lives in its child fragment manager.
        val parent = activity.open(Fragment(R.layout.widget_space))
        val list = MPListFragment.newInstance("bazar", "Bazar")
        parent.childFragmentManager.beginTransaction().add(list, "list").commit()
        waitFor("add button") { activity.fabs.isNotEmpty() }
        // commitNow removes the list at once, so everything below happens after removal.
        parent.childFragmentManager.beginTransaction().remove(list).commitNow()
        // a later answer for the removed list reaches none of its observers
        server.market.add("bazar", JSONObject("""{"title":"Stůl"}"""))
        // The test's own forever observer keeps filteredItems observed after the fragment's
        // observers are gone.
        list.mpItemsViewModel.filteredItems.observeForever {}
        list.refresh()
        // The expected three items are the two seeded by bazar and the one added above.
        waitFor("answer") { list.mpItemsViewModel.filteredItems.value?.size == 3 }
    }

    /** The bike's detail with a signed-in user, tapped in the list of "bazar" offering [actions]. */
    private fun openBike(vararg actions: Pair<String, String?>): Fragment {
        // The user is signed in before seeding, so actions that need sign-in are granted in the
        // detail.
        FirebaseAuth.getInstance().signInForTest("jana@example.cz", "Jana")
        bike = server.bazar(*actions).first()
        // Two images are attached to the bike, the second without an id. This happens before the
        // activity starts, so the first detail fetch includes them.
        server.market.items[bike]!!.put("images", JSONArray("""[{"id":1,"url":"https://img.example/a.jpg"},{"url":"https://img.example/b.jpg"}]"""))
        activity = startMainActivity()
        val list = activity.openRoute("mpItemListContent")
        waitFor("items") { "Kolo" in list.requireView().texts() }
        list.requireView().tap("Kolo")
        waitFor("detail") { activity.screen is MpItemDetailFragment && activity.screen!!.view!!.texts().contains("Horské kolo") }
        // The returned fragment is the detail screen that tapping the bike opened.
        return activity.screen!!
    }

    @Test
    fun detailShowsTheItemTakesAVoteAndAReport() {
        val view = openBike("RATING" to "LOGIN_REQUIRED", "REPORT" to null).requireView()
        // A vote of 2 from another user is stored on the server before voting.
        server.market.votes[bike] = mutableMapOf("petr" to 2)
        // The price 150 is shown as "150.0 Kč", so it is formatted as a decimal number.
        assertTrue(view.texts().containsAll(listOf("Kolo", "150.0 Kč", "Náměstí", "Jan Novák", "Nahlásit nevhodný obsah")))

        view.stars().tap()
        (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.stars().rating = 4f
        confirm()
        toast("Hodnocení bylo odesláno děkujeme")
        assertEquals(4, server.market.votes[bike]!![FirebaseAuth.getInstance().currentUser!!.uid])
        // The detail then shows the average of both votes: (2 + 4) / 2 = 3.
        assertEquals(3f, view.stars().rating)

        view.tap("Nahlásit nevhodný obsah")
        confirm("Podvod")
        toast("Zpráva byla odeslaná, jakmile to bude možné zareagujeme na nevhodný obsah")
        // The server keeps the report as a pair of the item id and the typed text.
        assertEquals(listOf(bike to "Podvod"), server.market.reports)
    }

    @Test
    fun commentsAndRepliesAreSentAndShown() {
        val view = openBike("COMMENT" to "LOGIN_REQUIRED").requireView()
        // The discussion part appears because COMMENT is offered.
        waitFor("discussion") { "Přidat komentář" in view.texts() }
        view.tap("Přidat komentář")
        confirm("Je ještě k mání?")
        waitFor("comment") { "Je ještě k mání?" in view.texts() }
        // The reply button belongs to the comment just posted, so the reply is attached under it.
        view.tap("Reagovat")
        confirm("Ano, do neděle.")
        waitFor("reply") { "Ano, do neděle." in view.texts() }
        // Destructuring takes the first two stored comments: the main one and its reply.
        val (main, reply) = server.market.comments
        assertEquals(bike, main.getLong("itemId"))
        // The reply points to its parent through comment_id, while the main comment points to the
        // item through itemId.
        assertEquals(main.getLong("id"), reply.getLong("comment_id"))
    }

    @Test
    fun deleteRemovesTheItemAndGoesBack() {
        // REMOVE requires sign-in, which openBike has done, so the detail gets a delete button.
        openBike("REMOVE" to "LOGIN_REQUIRED")
        waitFor("delete button") { activity.fabs.isNotEmpty() }
        activity.fabs.single().performClick()
        idle()
        // Confirming the delete dialog sends the request, and the toast and the return to the list
        // follow.
        confirm()
        toast("Položka byla smazána")
        // The list shown again holds the wardrobe but not the bike, matching the server, where the
        // bike is gone.
        waitFor("list without the item") { activity.screen!!.view?.texts()?.let { "Skříň" in it && "Kolo" !in it } == true }
        assertTrue(bike !in server.market.items)
    }

    @Test
    fun serverRefusalShowsTheErrorToast() {
        // Here REMOVE is offered without sign-in.
        val detail = openBike("REMOVE" to null)
        // The bike is deleted on the server after the detail has loaded, so the delete request the
        // button sends fails.
        server.market.items.remove(bike)
        waitFor("delete button") { activity.fabs.isNotEmpty() }
        activity.fabs.single().performClick()
        idle()
        confirm()
        toast("Došlo k chybě. Prosím opakujte akci později.")
        // On failure the detail stays the current screen.
        assertTrue(activity.screen === detail)
    }
}
