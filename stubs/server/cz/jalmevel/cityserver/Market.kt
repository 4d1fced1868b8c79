// Stand-in for the city's servers (see CityServer.kt): the endpoints of this area.
package cz.jalmevel.cityserver

import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.WeakHashMap

/**
 * The marketplace of the editor API: items per category (slug), their votes, comments and reports,
 * and the actions ([actions]) each category offers. The signed-in user comes as the query "user".
 */
class Market {
    /** Offered actions per slug: action type (ADD, COMMENT, MODIFIE, RATING, REMOVE, REPORT) to its authorization type or null. */
    val actions = mutableMapOf<String, Map<String, String?>>()
    /** Items as MPItem JSON, by id; "parent.slug" names their category. */
    val items = sortedMapOf<Long, JSONObject>()
    /** Who added an item. */
    val owners = mutableMapOf<Long, String>()
    /** Stars per item and voter. */
    val votes = mutableMapOf<Long, MutableMap<String, Int>>()
    /** Comments as Comment JSON plus "itemId"; a reaction's "comment_id" is its main comment. */
    val comments = mutableListOf<JSONObject>()
    /** Reports: item id to description. */
    val reports = mutableListOf<Pair<Long, String>>()
    private var lastId = 0L

    /** Stores [item] in [slug] as [user] adds it; gives it an id and the update date. */
    fun add(slug: String, item: JSONObject, user: String? = null): JSONObject = synchronized(this) {
        val id = nextId()
        user?.let { owners[id] = it }
        item.put("id", id).put("parent", JSONObject().put("slug", slug)).put("updateDate", now())
        items[id] = item
        item
    }

    internal fun nextId() = ++lastId
}

private val markets = Collections.synchronizedMap(WeakHashMap<CityServer, Market>())

/** The marketplace data of this server. */
val CityServer.market: Market get() = markets.getOrPut(this) { Market() }

private fun now() = OffsetDateTime.now(ZoneId.of("Europe/Prague")).truncatedTo(ChronoUnit.SECONDS).toString()

private fun fail(status: Int, code: String) = CityServer.Response(status, JSONObject().put("errorCode", code).toString())

internal fun CityServer.market() {
    val m = market
    val slugOf = { item: JSONObject -> item.optJSONObject("parent")?.optString("slug").orEmpty() }

    /** Null when [req] may do [action] in [slug], else the refusal. */
    fun refused(slug: String, action: String, req: CityServer.Request): CityServer.Response? {
        val offered = m.actions[slug].orEmpty()
        return when {
            action !in offered -> fail(403, "NOT_ALLOWED")
            offered[action] == "LOGIN_REQUIRED" && req.query["user"].isNullOrEmpty() -> fail(401, "LOGIN_REQUIRED")
            else -> null
        }
    }

    fun threads(itemId: Long) = JSONObject().put("commentThreads", JSONArray(
        m.comments.filter { it.optLong("itemId") == itemId && it.isNull("comment_id") }.map { main ->
            JSONObject().put("main", main).put("commentReactions",
                JSONArray(m.comments.filter { it.optLong("comment_id", -1) == main.getLong("id") }))
        }))

    /** Runs [block] on the item of the path's id and its slug, or answers 404. */
    fun withItem(match: MatchResult, block: (Long, JSONObject, String) -> CityServer.Response) = synchronized(m) {
        val id = match.groupValues[1].toLong()
        m.items[id]?.let { block(id, it, slugOf(it)) } ?: fail(404, "NOT_FOUND")
    }

    route("GET", "editor/mp/items") { req, _ ->
        val slug = req.query["slug"] ?: return@route fail(400, "SLUG_MISSING")
        synchronized(m) {
            val mine = req.query["mine"] == "true"
            val list = m.items.filter { (id, item) -> slugOf(item) == slug && (!mine || m.owners[id] == req.query["user"]) }.values
            val offered = JSONArray(m.actions[slug].orEmpty().map { (type, auth) ->
                JSONObject().put("actionType", type).put("authorizationType", auth ?: JSONObject.NULL)
            })
            ok(JSONObject().put("items", JSONArray(list)).put("basicConf", JSONObject().put("actionsAvailable", offered))
                .put("filterConf", JSONObject()).toString())
        }
    }

    route("POST", "editor/mp/items") { req, _ ->
        val item = JSONObject(req.body)
        val slug = slugOf(item)
        refused(slug, "ADD", req)?.let { return@route it }
        if (item.optString("title").isBlank()) return@route fail(400, "TITLE_MISSING")
        ok(JSONObject().put("errorCode", JSONObject.NULL).put("item", m.add(slug, item, req.query["user"])).toString())
    }

    route("PUT", "editor/mp/items/(\\d+)") { req, match ->
        withItem(match) { id, old, slug ->
            refused(slug, "MODIFIE", req)?.let { return@withItem it }
            val item = JSONObject(req.body)
            if (item.optString("title").isBlank()) return@withItem fail(400, "TITLE_MISSING")
            item.put("id", id).put("parent", old.get("parent")).put("rating", old.opt("rating")).put("updateDate", now())
            m.items[id] = item
            ok(JSONObject().put("errorCode", JSONObject.NULL).put("item", item).toString())
        }
    }

    route("DELETE", "editor/mp/items/(\\d+)") { req, match ->
        withItem(match) { id, _, slug ->
            refused(slug, "REMOVE", req) ?: run {
                m.items.remove(id)
                ok(JSONObject().put("errorCode", JSONObject.NULL).toString())
            }
        }
    }

    route("POST", "editor/mp/items/(\\d+)/report") { req, match ->
        withItem(match) { id, _, slug ->
            refused(slug, "REPORT", req) ?: run {
                m.reports += id to JSONObject(req.body).optString("description")
                ok(JSONObject().put("errorCode", JSONObject.NULL).toString())
            }
        }
    }

    // A voter's later vote replaces the earlier one; the item's rating is the average of all.
    route("POST", "editor/mp/items/(\\d+)/vote") { req, match ->
        withItem(match) { id, item, slug ->
            refused(slug, "RATING", req)?.let { return@withItem it }
            val stars = JSONObject(req.body).optInt("stars")
            if (stars !in 1..5) return@withItem fail(400, "STARS_OUT_OF_RANGE")
            val votes = m.votes.getOrPut(id) { mutableMapOf() }
            votes[req.query["user"] ?: "anonymous-${votes.size}"] = stars
            val average = votes.values.average()
            item.put("rating", JSONObject().put("currentValue", average).put("voteNumber", votes.size))
            ok(JSONObject().put("rating", average).toString())
        }
    }

    route("GET", "editor/mp/items/(\\d+)/comments") { _, match ->
        withItem(match) { id, _, _ -> ok(threads(id).toString()) }
    }

    // A comment names its item; a reply names the main comment it answers.
    route("POST", "editor/mp/comments") { req, _ ->
        val body = JSONObject(req.body)
        synchronized(m) {
            val main = if (body.isNull("commentId")) null
            else m.comments.find { it.getLong("id") == body.getLong("commentId") && it.isNull("comment_id") }
                ?: return@route fail(404, "NOT_FOUND")
            val itemId = main?.getLong("itemId") ?: body.optLong("itemId", -1)
            val slug = m.items[itemId]?.let(slugOf) ?: return@route fail(404, "NOT_FOUND")
            refused(slug, "COMMENT", req)?.let { return@route it }
            val text = body.optString("text").trim()
            if (text.isEmpty()) return@route fail(400, "TEXT_MISSING")
            val date = OffsetDateTime.parse(now())
            m.comments += JSONObject().put("id", m.nextId()).put("itemId", itemId).put("text", text)
                .put("comment_id", main?.get("id") ?: JSONObject.NULL).put("creator", req.query["user"] ?: JSONObject.NULL)
                .put("realeaseDate", date.toString()).put("realeaseDateUtc", date.toInstant().toString())
                .put("updateDate", date.toString()).put("updateDateUtc", date.toInstant().toString())
            ok(threads(itemId).toString())
        }
    }
}
