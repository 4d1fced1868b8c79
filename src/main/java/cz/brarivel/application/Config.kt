/*
 * Supplies one city's values for the overridable settings of the base configuration class: icon
 * and toolbar look, service endpoints, map start point and styles, dashboard grid and the settings
 * screen layout. Most endpoints are built from two local base strings, servicesBaseUrl and
 * dataBaseUrl, by string templates. Property initializers run top to bottom when an instance is
 * built, so each derived value reads whatever its source holds at that moment. Nothing here
 * changes a value after construction.
 */
package cz.brarivel.application

import cz.jalmevel.cityguide.config.Config as BaseConfig
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation

/**
 * Holds only property declarations with initializers, so building an instance only evaluates those
 * initializers in declaration order.
 */
class Config : BaseConfig() {

    override var iconSet = 2
    override var iconSetList = listOf("thoseg", "00", "2", "1")

    override var toolbarType = 1
    override var bigToolbarOnlyDashboard = true
    override var toolbarSize = dp(160)

    /**
     * These two values are not overrides; they feed the templates below, so they must stay
     * declared above every property that uses them, or those properties would read them before
     * they are set.
     */
    val dataBaseUrl = "http://app.city.example/control/data/city2"
    val servicesBaseUrl = "http://app.city.example/services/city"
    override var preparatorUrl = "http://filters.example/filtry_debug3.xml"
    override var surveysUrl = "$servicesBaseUrl/surveys"

    /**
     * The trailing slash is part of the value, so this resolves to servicesBaseUrl plus "/" and
     * paths can be appended without adding a separator.
     */
    override var clientBaseUrl = "$servicesBaseUrl/"
    override var departsUrl = "$servicesBaseUrl/bus_departures"
    override var parkingUrl = "$servicesBaseUrl/smartparking"
    override var bookingDaysUrl = "http://preparator.vendor.example/services/city/available_days"
    override var bookingTermsUrl = "http://preparator.vendor.example/services/city/available_terms"
    override var bookingSendUrl = "http://preparator.vendor.example/services/city/reserve"

    override var smsRegisterBaseURL = "http://app.city.example/notification-center/public/api/"
    override var editorApiUrl = "http://app.city.example/editor/public/api/"

    /**
     * The list takes preparatorUrl's value at construction, so reassigning preparatorUrl later
     * leaves this first entry unchanged; the second entry is dataBaseUrl plus
     * "/test/output/current/cs/database.xml".
     */
    override var importDebugUrls = listOf(preparatorUrl, "$dataBaseUrl/test/output/current/cs/database.xml")

    override var defaultRootUrl = "https://www.city.example/"

    override var defaultLocation = DefaultLocation(50.766165, 15.053870, false)

    override var tileBackgroundShadowSize = 0

    override var shareEnabled = false

    override var dashboard = Dashboard(
            tileSize = 80,
            tileSpacing = 80,
            columns = 3)

    override var hideFilterImage = false

    override var allowEditDashboard = true

    override var useOldMapComponent = false

    override var defectClient = "brarivel"

    override var iconBackgroundIconUrl: String? = "assets://oval_square?tint=dc453a"
    /**
     * Copies the value iconBackgroundIconUrl holds at construction; later assignments to either
     * property do not affect the other.
     */
    override var tileBackgroundIconUrl = iconBackgroundIconUrl

    override var departsLogoRes = R.drawable.icon_idol
    override var departsProviderUrl = "www.iidol.cz"

    // insets
    override var iconMapInset = listOf(dp(1), dp(1), dp(1), dp(1))
    override var iconBackgroundInset = listOf(dp(2))
    override var iconInset = listOf(dp(12))

    override var showToolbarDefaultColor = true

    /**
     * Three styles kept in list order, each created with null as its first argument and a style
     * JSON link as its second.
     */
    override var mapboxStylesToSwitch = listOf(
            EtMapboxStyle(null, "http://app.city.example/control/data/city/raw/seznam_normal.json"),
            EtMapboxStyle(null, "http://app.city.example/control/data/city/raw/seznam_photo.json"),
            EtMapboxStyle(null, "http://app.city.example/control/data/city/raw/seznam_turist.json"))

    /**
     * An ordered list of key-to-value pairs: only the first key maps to a table of notification
     * keys and display labels, and the other three keys map to null.
     */
    override var settingsCategories: SettingsCategories = SettingsCategories(
            categories = listOf(
                    "notifikace" to mapOf(
                            "aktuality" to "Aktuality",
                            "koronavirus" to "Koronavirus",
                            "uredni_deska" to "Úřední deska",
                            "zpravodaj" to "Zpravodaj",
                            "ankety" to "Bezpečnost",
                            "akce_brarivel" to "Akce v Liberci",
                            "akce_ostatni" to "Akce v okolí",
                            "nabidka" to "Nabídka",
                            "poptavka" to "Poptávka"),
                    "aplikace" to null,
                    "debug" to null,
                    "verze" to null))
}
