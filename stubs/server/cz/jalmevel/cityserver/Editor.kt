// Stand-in for the city's servers (see CityServer.kt): the endpoints of this area.
package cz.jalmevel.cityserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/**
 * What the editor API, defect reports, surveys and SMS registration of this server hold:
 * - GET editor/items?section=G -> `{"items":[{id, creator, published, section, title, date, place, text}]}`;
 *   POST editor/items `{section?, creator, title, date, place, text}` adds one awaiting approval;
 *   PUT / DELETE editor/items/ID?creator=X only by its creator -> `{"ok":true}`.
 * - GET services/defects?client=C -> `{"defects":[{id, description, latitude, longitude, photoUrl, comments:[{text, value}]}]}`;
 *   POST services/defects `{client, description, latitude, longitude, photo? (base64)}`; the photo at services/defects/ID/photo.
 * - POST surveys `{"survey": guid, "answers": {question: answer}}` keeps one sending.
 * - POST sms/register `{phone}` makes the code the SMS would bring -> `{"errorCode":0}`; POST sms/verify
 *   `{phone, code}` -> `{"errorCode":0,"user":{id, phone}}`, a wrong code -> `{"errorCode":2}`.
 * Anything incomplete or not allowed -> 4xx `{"ok":false}`.
 */
class Editor {
    val items = ConcurrentHashMap<Long, JSONObject>()
    /** Reports with their "client"; comments are what the city answers. */
    val defects = ConcurrentHashMap<Long, JSONObject>()
    val photos = ConcurrentHashMap<Long, ByteArray>()
    /** Sent answers per survey guid, one map per sending. */
    val surveys = ConcurrentHashMap<String, MutableList<Map<String, String>>>()
    /** Codes sent by SMS and not yet verified, by phone number. */
    val smsCodes = ConcurrentHashMap<String, String>()
    val smsUsers = ConcurrentHashMap<String, JSONObject>()
    internal val lastId = AtomicLong()
}

private val editors = Collections.synchronizedMap(WeakHashMap<CityServer, Editor>())

/** The editor data of this server. */
val CityServer.editorData: Editor get() = editors.getOrPut(this) { Editor() }

internal fun CityServer.editor() {
    val e = editorData
    val refused = { status: Int -> CityServer.Response(status, "{\"ok\":false}") }
    fun json(req: CityServer.Request) = runCatching { JSONObject(req.body) }.getOrNull()
    fun JSONObject.filled(vararg names: String) = names.all { optString(it).isNotBlank() }
    fun fields(from: JSONObject, to: JSONObject) = to.apply { listOf("title", "date", "place", "text").forEach { put(it, from.opt(it)) } }
    fun list(name: String, values: Collection<JSONObject>) = ok(JSONObject().put(name, JSONArray(values.sortedBy { it.getLong("id") })).toString())

    route("GET", "editor/items") { req, _ -> list("items", e.items.values.filter { it.optString("section") == req.query["section"] }) }
    route("POST", "editor/items") { req, _ ->
        val b = json(req)?.takeIf { it.filled("creator", "title") } ?: return@route refused(400)
        val id = e.lastId.incrementAndGet()
        e.items[id] = fields(b, JSONObject().put("id", id).put("creator", b.getString("creator")).put("published", false).put("section", b.opt("section")))
        ok()
    }
    /** Runs [act] on the item of [m] when the query's creator made it. */
    fun own(req: CityServer.Request, m: MatchResult, act: (Long, JSONObject) -> Unit): CityServer.Response {
        val id = m.groupValues[1].toLong()
        val item = e.items[id] ?: return refused(404)
        if (item.getString("creator") != req.query["creator"]) return refused(403)
        act(id, item)
        return ok()
    }
    route("PUT", "editor/items/(\\d+)") { req, m ->
        val b = json(req)?.takeIf { it.filled("title") } ?: return@route refused(400)
        own(req, m) { _, item -> fields(b, item) }
    }
    route("DELETE", "editor/items/(\\d+)") { req, m -> own(req, m) { id, _ -> e.items.remove(id) } }

    route("GET", "services/defects") { req, _ -> list("defects", e.defects.values.filter { it.optString("client") == req.query["client"] }) }
    route("POST", "services/defects") { req, _ ->
        val b = json(req)?.takeIf { it.filled("client", "description", "latitude", "longitude") } ?: return@route refused(400)
        val id = e.lastId.incrementAndGet()
        val photo = b.optString("photo").takeIf { it.isNotEmpty() }?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() ?: return@route refused(400) }
        photo?.let { e.photos[id] = it }
        e.defects[id] = JSONObject().put("id", id).put("client", b.getString("client")).put("description", b.getString("description"))
            .put("latitude", b.getDouble("latitude")).put("longitude", b.getDouble("longitude"))
            .put("photoUrl", photo?.let { "${url}services/defects/$id/photo" }).put("comments", JSONArray())
        ok()
    }
    route("GET", "services/defects/(\\d+)/photo") { _, m ->
        e.photos[m.groupValues[1].toLong()]?.let { CityServer.Response(200, "", "image/*", it) } ?: refused(404)
    }

    route("POST", "surveys") { req, _ ->
        val b = json(req) ?: return@route refused(400)
        val answers = b.optJSONObject("answers")?.takeIf { b.filled("survey") && it.length() > 0 } ?: return@route refused(400)
        e.surveys.computeIfAbsent(b.getString("survey")) { CopyOnWriteArrayList() } += answers.keys().asSequence().associateWith { answers.getString(it) }
        ok()
    }

    route("POST", "sms/register") { req, _ ->
        val phone = json(req)?.optString("phone")?.takeIf { it.matches(Regex("\\+?\\d{9,15}")) } ?: return@route ok("{\"errorCode\":1}")
        e.smsCodes[phone] = "%04d".format(Random.nextInt(10000))
        ok("{\"errorCode\":0}")
    }
    route("POST", "sms/verify") { req, _ ->
        val b = json(req) ?: return@route refused(400)
        val phone = b.optString("phone")
        if (e.smsCodes[phone] == null || e.smsCodes[phone] != b.optString("code")) return@route ok("{\"errorCode\":2}")
        e.smsCodes.remove(phone)
        val user = e.smsUsers.computeIfAbsent(phone) { JSONObject().put("id", e.lastId.incrementAndGet()).put("phone", phone) }
        ok(JSONObject().put("errorCode", 0).put("user", user).toString())
    }
}
