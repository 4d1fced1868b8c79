// Stand-in for the city's servers (see CityServer.kt): the endpoints of this area.
package cz.jalmevel.cityserver

import com.google.gson.Gson
import cz.jalmevel.cityguide.constant.AttributeType
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A map item as the map endpoints send it; [attributes] are type (AttributeType value) and value. */
class MapItem(
    val guid: Long, val title: String? = null, val latitude: Double? = null, val longitude: Double? = null,
    val iconUrl: String? = null, val iconId: Int? = null, val attributes: List<MapAttribute> = listOf()
)

class MapAttribute(val type: Int, val value: String?)

/** What the map endpoints serve; the test or the start command fills it. */
class MapState {
    /** Public transport vehicles now, at `mhd`. */
    val mhd = CopyOnWriteArrayList<MapItem>()

    /** Closures, at `closures`. */
    val closures = CopyOnWriteArrayList<MapItem>()

    /** Other item lists, at `custom/NAME`. */
    val custom = ConcurrentHashMap<String, List<MapItem>>()

    /** Parking lots by their id (value of an item's PARKING attribute): free and total spots. */
    val parking = ConcurrentHashMap<String, Pair<Int, Int>>()

    /** The requests these endpoints got, in order: path and query parameters. */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
}

private val states = Collections.synchronizedMap(WeakHashMap<CityServer, MapState>())

/** The data of this server's map endpoints. */
val CityServer.map: MapState get() = states.getOrPut(this) { MapState() }

internal fun CityServer.mapData() {
    fun items(path: String, query: Map<String, String>, list: List<MapItem>?): CityServer.Response {
        map.requests += path to query
        return if (list == null) CityServer.Response(404, "") else ok(Gson().toJson(list))
    }
    route("GET", "mhd") { req, _ -> items(req.path, req.query, map.mhd) }
    route("GET", "closures") { req, _ -> items(req.path, req.query, map.closures) }
    route("GET", "custom/(.+)") { req, m -> items(req.path, req.query, map.custom[m.groupValues[1]]) }
    // ?g[GUID]=ID&...: the spots of each known lot asked for, under the guid it was asked with.
    route("GET", "parking") { req, _ ->
        val answer = req.query.mapNotNull { (key, id) ->
            val guid = Regex("g\\[(\\d+)]").matchEntire(key)?.groupValues?.get(1)?.toLong()
            val spots = map.parking[id]
            if (guid == null || spots == null) null
            else MapItem(guid, attributes = listOf(MapAttribute(AttributeType.PARKING.value, id),
                MapAttribute(AttributeType.PARKING_FREE_SPOTS.value, "${spots.first}/${spots.second}")))
        }
        items(req.path, req.query, answer)
    }
}
