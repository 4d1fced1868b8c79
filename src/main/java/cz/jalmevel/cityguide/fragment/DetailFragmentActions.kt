/*
 * Builds the click handlers that DetailFragment attaches to its blocks and holds the HTTP helpers
 * used by this package's fragments. Most functions only wrap their arguments in a listener class,
 * together with the model, fragment, item, header image and POI list. The rest act at once through
 * CityguidePrefs, the navigator or an intent. requestJson and requestList run each call on a new
 * thread and answer on the activity's UI thread. The two item observers remove themselves after
 * the first loaded item.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/*
 * Click handlers of DetailFragment: each ...Action wraps the listener class of its block, the
 * header image (a Triple) goes in as the Ref the classes expect.
 */

/** Icon, click and screen-reader texts of one contact button. */
data class ContactButton(
    val iconUrl: String,
    val click: View.OnClickListener,
    val accessContentDescription: String,
    @StringRes val accessClickTextRes: Int
)

/**
 * The whole triple may be null.
 */
private typealias Img = Triple<Long, String, String?>?

private fun ref(image: Img) = Ref.ObjectRef<Img>().apply { element = image }

/** Date button: offers the term to the calendar. */
fun calendarAction(date: Date, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    View.OnClickListener { CityguideDateUtils.addToCalIntent(item, date)?.let { model.startSafe(fragment, it) } }

/**
 * These first wrappers pass poiItems on as given, null included.
 */
fun mapButtonAction(model: MyDynamicWidgetListModel, isGPX: Boolean, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    MapButtonAdder(model, isGPX, fragment, item, ref(imageUrl), poiItems)

/**
 * The activity goes along for BuyUrlOpener's custom tab.
 */
fun buyAction(activity: FragmentActivity, url: String, attr: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    BuyUrlOpener(activity, url, attr, model, fragment, item, ref(imageUrl), poiItems)

/** Booking button: the booking form for the item. */
fun bookingAction(model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    View.OnClickListener { fragment.navigator.navigate(BookingFragment.newInstance(item.guid, fragment.sectionColor)) }

/**
 * The route's StringPath goes to RouteMapOpener along with the usual detail context.
 */
fun routeMapAction(path: StringPath, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    RouteMapOpener(path, model, fragment, item, ref(imageUrl), poiItems)

/** The leading slot is always null at the call site. */
fun sameLocationEventsAction(unused: Any?, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    SameLocationEventsAdder(model, fragment, item, ref(imageUrl), poiItems)

/**
 * The button widget and the item URL go to ItemWebOpener along with the usual context.
 */
fun itemWebAction(activity: FragmentActivity, basicButtonWidget: BasicButtonWidget, itemStringURL: String, dynamicWidgetList: MyDynamicWidgetListModel,
                 fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    ItemWebOpener(activity, basicButtonWidget, itemStringURL, dynamicWidgetList, fragment, item, ref(imageUrl), poiItems)

/**
 * poi is the clicked point; item stays the detail's own item.
 */
fun poiAction(poi: ItemFull, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    PoiDetailOpener(poi, model, fragment, item, ref(imageUrl), poiItems)

fun promoCodeAction(promoCode: String, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    PromoDialogOpener(promoCode, model, fragment, item, ref(imageUrl), poiItems)

/**
 * From here on a null poiItems becomes an empty list; this one returns a function, not a
 * View.OnClickListener.
 */
fun attachmentAction(attr: Attribute, attachments: List<Attribute>, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): () -> Unit =
    AttributeUrlOpener(attr, attachments, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

/**
 * The attribute and contact actions differ only in the listener class and in taking an Attribute
 * or a Contact.
 */
fun attributePhoneAction(attr: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    AttributePhoneDialer(attr, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

fun attributeEmailAction(attr: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    AttributeEmailSender(attr, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

fun attributeWebAction(attr: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    AttributeWebOpener(attr, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

fun attributeShareAction(attr: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    AttributeShareClickListener(attr, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

fun contactPhoneAction(contact: Contact, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    ContactPhoneDialer(contact, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

fun contactEmailAction(contact: Contact, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    ContactEmailSender(contact, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

fun contactWebAction(contact: Contact, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    ContactWebOpener(contact, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

/**
 * The rating and commentary widgets are handed to the listener together with the uid attribute.
 */
fun ratingAction(ratingBar: RatingWidget, commentary: RatingCommentaryWidget, uid: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment,
                  item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    DetailRatingClickListener(ratingBar, commentary, uid, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

fun paymentQrAction(attr: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?): View.OnClickListener =
    PaymentQrClickListener(attr, model, fragment, item, ref(imageUrl), poiItems.orEmpty())

/**
 * Like the first wrappers, passes poiItems on without orEmpty.
 */
fun smsAction(sms: SMSInfo, attr: Attribute, model: MyDynamicWidgetListModel, fragment: DetailFragment, item: ItemFull, imageUrl: Img, poiItems: List<ItemFull>?) =
    AttributeSmsSender(sms, attr, model, fragment, item, ref(imageUrl), poiItems)

/**
 * Link and PDF listeners need only their widget or attribute.
 */
fun linkAction(w: TextWidgetWithChromeTab) = TextLinkOpener(w)

fun pdfAction(attr: Attribute) = AttributePdfOpener(attr)

/** Business cards in the order of their text. */
fun attributeComparator(): Comparator<Attribute> = compareBy { it.text }

/** Toolbar heart: adds the item to the favourites or removes it. */
fun favouriteAction(itemGuid: Long, empty: Drawable, full: Drawable, fragment: DetailFragment): () -> Unit = {
    val fav = itemGuid !in CityguidePrefs.getFavoriteItems()
    if (fav) CityguidePrefs.addFavoriteItem(itemGuid) else CityguidePrefs.removeFavoriteItem(itemGuid)
    fragment.favItem?.let {
        // fav is the new state: true when the item was just added, so the full heart shows.
        it.icon = if (fav) full else empty
        // The description names the next action, remove once it is a favourite and add otherwise;
        // without favItem the preference still toggles and only the icon stays as it was.
        MenuItemCompat.setContentDescription(it, fragment.getString(if (fav) R.string.access_favourites_remove else R.string.access_favourites_add))
    }
}

/** Deletes the user's own editor item after a question, then goes back. */
fun deleteAction(editorItem: EditorItem, fragment: DetailFragment): () -> Unit = {
    fragment.context?.showYesNoDialog("Smazat", fragment.getString(R.string.delete_question)) { _, _ ->
        val url = "${c.editorApiUrl}items/${editorItem.id}?creator=${OneSignalUtils.getId()}"
        // The DELETE carries the item id and, as creator, the id from OneSignalUtils.getId(); the
        // callback needs the fragment's activity to run.
        requestJson("DELETE", url, null, fragment.activity) { answer ->
            val ok = answer?.optBoolean("ok") == true
            Toast.makeText(appContext, if (ok) R.string.deleted else R.string.delete_failed, Toast.LENGTH_SHORT).show()
            // Only success leaves the detail; a failure only shows the toast.
            if (ok) fragment.activity?.onBackPressed()
        }
    }
}

/** Opens the editor form with the user's own item. */
fun editAction(editorItem: EditorItem, parent: SectionBrief, fragment: DetailFragment): () -> Unit = {
    val item = fragment.arguments?.getSerializable(DetailFragment.ITEM_FULL) as? ItemFull
    fragment.navigator.navigate(EventFragment.newInstance(parent, item, editorItem))
}

/** Shares the item's title and url once it is loaded. */
fun shareObserver(fragment: DetailFragment): Observer<ItemFull?> = object : Observer<ItemFull?> {
    // LiveData calls observers on the main thread, so starting the chooser here is allowed.
    override fun onChanged(item: ItemFull?) {
        // Null values are skipped until the item is loaded.
        item ?: return
        // Removed before acting, so one load shares only once even if itemEager emits again.
        fragment.viewModel.itemEager.removeObserver(this)
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(item.title, item.url).joinToString("\n"))
        fragment.startActivity(Intent.createChooser(intent, "Sdílet pomocí"))
    }
}

/** Once the item of the guid is loaded, shows it as an item given to the screen (with its POIs). */
fun itemEagerObserver(fragment: DetailFragment): Observer<ItemFull?> = object : Observer<ItemFull?> {
    override fun onChanged(item: ItemFull?) {
        item ?: return
        // The same one-shot removal as in shareObserver.
        fragment.viewModel.itemEager.removeObserver(this)
        // Stored under ITEM_FULL, where editAction and other readers of the arguments find it,
        // before the screen is rebuilt.
        fragment.requireArguments().putSerializable(DetailFragment.ITEM_FULL, item)
        fragment.showData()
    }
}

/**
 * Sends [body] (or nothing) to [url] with [method] on a background thread; [done] gets the JSON
 * answer, or null on failure, on the main thread of [activity].
 */
internal fun requestJson(method: String, url: String, body: JSONObject?, activity: FragmentActivity?, done: (JSONObject?) -> Unit) {
    thread {
        val answer = runCatching {
            // Every exception, including the IOException that HttpURLConnection throws for an
            // error status, makes the answer null.
            val connection = URL(url).openConnection() as HttpURLConnection
            // The method is passed as given; the callers here use GET, POST and DELETE.
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                // The header is set only with a body; Kotlin's toByteArray encodes UTF-8, matching
                // it.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // The whole answer is read as text before parsing.
            connection.inputStream.bufferedReader().use { it.readText() }
        }.getOrNull()
        // Text that is not a JSON object also gives null; with no activity, done is never called.
        activity?.runOnUiThread { done(answer?.let { runCatching { JSONObject(it) }.getOrNull() }) }
    }
}

/** The same for an answer that is a JSON array of strings. */
internal fun requestList(url: String, activity: FragmentActivity?, done: (List<String>) -> Unit) {
    // The answer must be a JSON array and is read whole as text.
    thread {
        val list = runCatching {
            // Any failure, including an element that getString rejects, gives an empty list, the
            // same as an empty answer.
            val array = JSONArray(URL(url).readText())
            (0 until array.length()).map { array.getString(it) }
        }.getOrDefault(emptyList())
        // As in requestJson, no activity means no callback.
        activity?.runOnUiThread { done(list) }
    }
}
