// Stand-in for the city's servers behind the config URLs (feeds, ratings, booking, editor API,
// surveys, SMS registration, defects, parking, public transport, closures): one small HTTP server on
// this machine that does the work on the data it is given, in memory. Used by tests and the start
// command; not part of the app.
package cz.jalmevel.cityserver

import com.sun.net.httpserver.HttpServer
import cz.jalmevel.cityguide.config.Config
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class CityServer(private val feedDir: File? = null) : Closeable {

    class Request(val method: String, val path: String, val query: Map<String, String>, val body: String)

    class Response(val status: Int, val body: String, val type: String = "application/json; charset=utf-8", val bytes: ByteArray = body.toByteArray())

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = mutableListOf<Triple<String, Regex, (Request, MatchResult) -> Response>>()

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    /** Feeds served at feeds/NAME: these, then the files of the folder given. */
    val feeds = ConcurrentHashMap<String, String>()

    init {
        route("GET", "feeds/(.+)") { _, m ->
            val name = m.groupValues[1]
            val text = feeds[name] ?: feedDir?.resolve(name)?.takeIf { it.isFile }?.readText()
            if (text == null) Response(404, "") else Response(200, text, "application/xml; charset=utf-8")
        }
        detail()
        mapData()
        market()
        editor()
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath.removePrefix("/")
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val request = Request(exchange.requestMethod, path, query, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val response = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                regex.matchEntire(path)?.takeIf { method == request.method }?.let { handler(request, it) }
            } ?: Response(404, "")
            val bytes = response.bytes
            exchange.responseHeaders.add("Content-Type", response.type)
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    fun route(method: String, path: String, handler: (Request, MatchResult) -> Response) {
        routes += Triple(method, Regex(path), handler)
    }

    /** Points the server urls of the app's configuration at this server. */
    fun pointConfig(c: Config) {
        c.importDebugUrls = listOf(url + "feeds/feed.xml")
        c.preparatorUrl = url + "feeds/feed.xml"
        c.clientBaseUrl = url + "services/"
        c.bookingDaysUrl = url + "booking/days"
        c.bookingTermsUrl = url + "booking/terms"
        c.bookingSendUrl = url + "booking/reserve"
        c.editorApiUrl = url + "editor/"
        c.surveysUrl = url + "surveys"
        c.smsRegisterBaseURL = url + "sms/"
        c.parkingUrl = url + "parking"
        c.mhdUrl = url + "mhd"
        c.closureUrl = url + "closures"
    }

    override fun close() = http.stop(0)
}

internal fun ok(body: String = "{\"ok\":true}") = CityServer.Response(200, body)
