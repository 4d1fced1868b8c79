/*
 * Holds every client-tunable setting as an open property with a default. The instance is created
 * reflectively, so subclasses override properties in their declarations, and the vars can still be
 * changed at runtime. Defaults are computed when the object is built, including pixel sizes
 * through dp.
 */
package cz.jalmevel.cityguide.config

import android.content.res.Resources
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils

/**
 * Nastavení aplikace. Klient dědí a přepisuje, co potřebuje; instanci vytvoří [ConfigManager].
 * Adresy serverů jsou `var`, aby je běh nebo test mohl nasměrovat jinam.
 */
open class Config {

    // vzhled
    open var iconSet = 1
    open var iconSetList = listOf<String>()
    open var toolbarType = 0
    open var bigToolbarOnlyDashboard = false
    /**
     * Converted once, at construction: 56 dp at density 2.0 gives 112 px.
     */
    open var toolbarSize = dp(56)
    open var showToolbarDefaultColor = false
    open var computeStatusBarColorDetail = false
    open var hideFilterImage = false
    open var shareEnabled = true
    open var showFavorite = true
    open var useLeaveAppDialog = false
    open var allowEditDashboard = false

    // dashboard
    open var dashboard = Dashboard(tileSize = 80, tileSpacing = 16, columns = 3)
    open var tileBackgroundIconUrl: String? = null
    open var tileBackgroundBitmapMaskShape = R.drawable.tile_mask
    open var tileBackgroundShadowSize = 0
    open var bubbleXPercent = 0.85f
    open var bubbleYPercent = 0.15f

    // ikony
    open var iconBackgroundIconUrl: String? = null
    open var iconMapInset = listOf(0)
    open var iconBackgroundInset = listOf(0)
    open var iconInset = listOf(0)

    // servery
    open var preparatorUrl = ""
    /**
     * These urls use an empty string as the unset default, while mhdUrl and closureUrl use null.
     */
    open var surveysUrl = ""
    open var clientBaseUrl = ""
    open var departsUrl = ""
    open var departsLogoRes = 0
    open var departsProviderUrl = ""
    open var parkingUrl = ""
    open var mhdUrl: String? = null
    open var closureUrl: String? = null
    open var bookingDaysUrl = ""
    open var bookingTermsUrl = ""
    open var bookingSendUrl = ""
    open var smsRegisterBaseURL = ""
    open var editorApiUrl = ""
    open var defectClient = ""
    open var defaultRootUrl = ""
    open var deeplinkUrl = ""
    open var importDebugUrls = listOf<String>()
    open var useAssetsForDb = false

    // mapa
    open var mapBoxApiKey = ""
    open var useOldMapComponent = false
    /**
     * Only the street style by default.
     */
    open var mapboxStylesToSwitch = listOf(EtMapboxStyle.street)
    open var defaultLocation = DefaultLocation(50.0755, 14.4378, false)
    open var refreshTimeOfMHDItemsMS = 10_000L
    open var weatherDefaultLatitude: Double? = null
    open var weatherDefaultLongitude: Double? = null

    // profil a nastavení
    open var profileShowTypes: List<String>? = listOf("name", "email", "gender", "birth")
    /**
     * Entries keep their list order, and each has null block data by default.
     */
    open var settingsCategories = SettingsCategories(listOf("aplikace" to null, "debug" to null, "verze" to null))

    /**
     * Offers every login type by default; a subclass may return fewer, or null.
     */
    open fun getFirebaseLoginTypes(): Collection<FirebaseAuthUtils.LoginTypes>? = FirebaseAuthUtils.LoginTypes.values().toList()

    /**
     * Přístup k sekcím databáze (odkazy cityguide://link).
     */
    open val dao get() = App.database.sectionDao()

    /**
     * Uses the system display density rather than a context's and truncates: 5 dp at density 2.625
     * is 13.125, giving 13.
     */
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).toInt()
}
