package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.model.MpCommentReq
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.model.MpVoteRes
import cz.jalmevel.et_kutils.network.vo.Resource
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** Dates of the marketplace JSON as ISO 8601 strings, e.g. "2024-06-01T18:00:00+02:00". */
internal object IsoDateAdapter {
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    @ToJson fun toJson(date: Date): String = format().format(date)
    @FromJson fun fromJson(text: String): Date = format().parse(text)!!
}

private val moshi: Moshi = Moshi.Builder().add(IsoDateAdapter).add(KotlinJsonAdapterFactory()).build()

/**
 * A path of the marketplace API under [c.editorApiUrl], with the query [params] and the signed-in
 * user's id as "user".
 */
private fun mpApi(path: String, vararg params: Pair<String, Any>): String =
    (params.toList() + listOfNotNull(FirebaseAuth.getInstance().currentUser?.uid?.let { "user" to it }))
        .joinToString("&", "${c.editorApiUrl}$path?") { (k, v) -> "$k=${URLEncoder.encode(v.toString(), "UTF-8")}" }

/**
 * One JSON request: [body] goes out as JSON, the reply is read as [type]. It starts on a
 * background thread when [asLiveData] is called; the LiveData is LOADING until the reply, then
 * SUCCESS with it or ERROR (HTTP status outside 2xx, no connection, bad JSON).
 */
abstract class MpRequest<T>(
    private val type: Class<T>,
    private val method: String,
    private val url: String,
    private val body: Any? = null
) {
    fun asLiveData(): LiveData<Resource<T>> = MutableLiveData<Resource<T>>(Resource.loading()).also { live ->
        thread {
            live.postValue(
                try {
                    Resource.success(send())
                } catch (e: Exception) {
                    Timber.e(e, "%s %s failed", method, url)
                    Resource.error(e.message)
                }
            )
        }
    }

    private fun send(): T? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { out -> out.write(moshi.adapter(Any::class.java).toJson(it).toByteArray()) }
            }
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            return moshi.adapter(type).fromJson(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}

/** The items of the category [slugname] with its settings; [isForUser] keeps the user's own ones. */
class FetchMpItems(isForUser: Boolean, slugname: String) : MpRequest<MPItemsResponse>(
    MPItemsResponse::class.java, "GET",
    if (isForUser) mpApi("mp/items", "slug" to slugname, "mine" to true) else mpApi("mp/items", "slug" to slugname)
)

/** The same reply as [FetchMpItems], from the full [url] as given. */
class FetchMpItemsCustomUrl(url: String) : MpRequest<MPItemsResponse>(MPItemsResponse::class.java, "GET", url)

class CreateItem(item: MPItem) : MpRequest<MPItemResponse>(MPItemResponse::class.java, "POST", mpApi("mp/items"), item)

class EditItem(item: MPItem) : MpRequest<MPItemResponse>(MPItemResponse::class.java, "PUT", mpApi("mp/items/${item.id}"), item)

class DeleteItem(id: Long) : MpRequest<MPItemResponse>(MPItemResponse::class.java, "DELETE", mpApi("mp/items/$id"))

/** Reports the item [id] as unsuitable content. */
class ReportItem(id: Long, description: String) :
    MpRequest<MPItemResponse>(MPItemResponse::class.java, "POST", mpApi("mp/items/$id/report"), mapOf("description" to description))

/** Rates the item [itemId] with 1 to 5 [stars]; replies with its new average. */
class SaveVote(itemId: Long, stars: Int) :
    MpRequest<MpVoteRes>(MpVoteRes::class.java, "POST", mpApi("mp/items/$itemId/vote"), mapOf("stars" to stars))

/** The comment threads of the item [id]. */
class FetchComments(id: Long) : MpRequest<MpCommentsRes>(MpCommentsRes::class.java, "GET", mpApi("mp/items/$id/comments"))

/** A new comment of an item, or a reply to a main comment; replies with the item's threads. */
class SendComment(req: MpCommentReq) : MpRequest<MpCommentsRes>(MpCommentsRes::class.java, "POST", mpApi("mp/comments"), req)
