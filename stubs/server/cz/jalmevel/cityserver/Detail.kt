// Stand-in for the city's servers (see CityServer.kt): the endpoints of this area.
package cz.jalmevel.cityserver

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ratings and reservations of items, kept by this server:
 * - POST services/rating `{guid, rating 1-5, comment, user}` -> `{"ok":true}`; GET
 *   services/rating?guid=G -> `{"rating": average, "count": n, "comments": [non-blank comments]}`.
 * - GET booking/days?itemGuid=G -> the next 7 days (`yyyy-MM-dd`, from today) with a free term;
 *   GET booking/terms?itemGuid=G&day=D -> the free terms of the day (09:00 to 16:00 hourly);
 *   POST booking/reserve `{name, email, phone, day, term, itemGuid}` takes a free term -> `{"ok":true}`,
 *   anything else -> 400 `{"ok":false}`.
 */
internal fun CityServer.detail() {
    val ratings = ConcurrentHashMap<String, MutableList<Pair<Int, String>>>()
    val reservations = ConcurrentHashMap<Triple<String, String, String>, JSONObject>()
    val terms = (9..16).map { "%02d:00".format(it) }
    fun days() = (0L..6L).map { LocalDate.now().plusDays(it).toString() }
    fun free(item: String, day: String) =
        if (day in days()) terms.filter { !reservations.containsKey(Triple(item, day, it)) } else emptyList()
    fun list(values: List<String>) = ok(JSONArray(values).toString())
    val refused = CityServer.Response(400, "{\"ok\":false}")

    route("POST", "services/rating") { req, _ ->
        val json = runCatching { JSONObject(req.body) }.getOrNull()
        val guid = json?.optString("guid").orEmpty()
        val rating = json?.optInt("rating") ?: 0
        if (guid.isBlank() || rating !in 1..5) return@route refused
        ratings.computeIfAbsent(guid) { CopyOnWriteArrayList() } += rating to json!!.optString("comment").trim()
        ok()
    }
    route("GET", "services/rating") { req, _ ->
        val given = ratings[req.query["guid"].orEmpty()].orEmpty()
        ok(JSONObject().put("rating", given.map { it.first }.average().takeIf { given.isNotEmpty() } ?: 0.0)
            .put("count", given.size).put("comments", JSONArray(given.map { it.second }.filter { it.isNotEmpty() })).toString())
    }
    route("GET", "booking/days") { req, _ ->
        val item = req.query["itemGuid"].orEmpty()
        list(days().filter { free(item, it).isNotEmpty() })
    }
    route("GET", "booking/terms") { req, _ -> list(free(req.query["itemGuid"].orEmpty(), req.query["day"].orEmpty())) }
    route("POST", "booking/reserve") { req, _ ->
        val json = runCatching { JSONObject(req.body) }.getOrNull() ?: return@route refused
        val key = Triple(json.optString("itemGuid"), json.optString("day"), json.optString("term"))
        if (json.optString("name").isBlank() || key.third !in free(key.first, key.second)) return@route refused
        if (reservations.putIfAbsent(key, json) != null) refused else ok()
    }
}
