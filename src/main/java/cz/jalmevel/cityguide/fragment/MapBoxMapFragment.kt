/*
 * Hosts a Mapbox MapView and passes the fragment lifecycle on to it, so the map starts, pauses,
 * saves state and is destroyed with the view. On view creation it asks for the map asynchronously,
 * stores it in mapBoxMap and calls initMapbox. Because mapInitialized outlives the view, a
 * recreated view gets first=false. Helpers let subclasses switch styles, move the camera, toggle a
 * progress bar and turn on the location layer after a permission request, whose granted part goes
 * to onPermissionsGranted.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.et_kutils.visible

/**
 * Marks the location permission request, checked again when its result comes back.
 */
private const val RC_LOCATION = 9002

/**
 * Základ obrazovek s mapou: layout s mapou, vlastním toolbarem, tlačítky a spodním panelem.
 * Jakmile je mapa připravená, zavolá [initMapbox] (first = poprvé pro tento fragment).
 */
abstract class MapBoxMapFragment : BaseDynamicWidgetFragmentV2(false), MapPermissionCallbacks {

    /** Deklarují ji potomci; základ ji nečte. */
    abstract var fullControlDisabled: Boolean

    /** Mapa, jakmile je připravená; potomci ji čtou jako [mapBoxMap] i [getMapBoxMap]. */
    @get:JvmName("mapBoxMapOrNull")
    var mapBoxMap: MapboxMap? = null
        /**
         * Only the map callback sets it and onDestroyView clears it, so it is null whenever no map
         * view is alive.
         */
        private set

    private var mapView: MapView? = null
    /**
     * Kept across onDestroyView for the fragment's lifetime, unlike mapView and mapBoxMap.
     */
    private var mapInitialized = false

    fun getMapBoxMap(): MapboxMap? = mapBoxMap

    abstract fun initMapbox(first: Boolean)

    open fun getAccessibilityText(): String = sectionTitle

    /**
     * Left empty, as the content here is the map.
     */
    override fun showData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_map_box_map, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapView = view.findViewById<MapView>(R.id.mapBoxMapView).apply {
            contentDescription = getAccessibilityText()
            // MapView needs its own onCreate with the saved state before use; the lifecycle
            // overrides below forward the later calls.
            onCreate(savedInstanceState)
            // Přepínač podkladů jde znovu použít, až se styl načte.
            addOnDidFinishLoadingStyleListener { view.findViewById<View>(R.id.changeMapButton).isEnabled = true }
            // The map arrives later; mapInitialized is set after initMapbox, so the first view
            // passes true and any later view passes false.
            getMapAsync {
                mapBoxMap = it
                initMapbox(!mapInitialized)
                mapInitialized = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_map, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun showLoading() {
        view?.findViewById<View>(R.id.progressBar)?.visible(true)
    }

    fun hideLoading() {
        view?.findViewById<View>(R.id.progressBar)?.visible(false)
    }

    /**
     * Zapne vrstvu s polohou uživatele; bez oprávnění o ně požádá ([onPermissionsGranted]).
     */
    fun enampleMyLocation() {
        val ctx = context ?: return
        // Without fine location, both permissions are requested and nothing more happens here; the
        // answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), RC_LOCATION)
            return
        }
        // getStyle runs its block once a style is loaded, which activation of the location
        // component needs.
        mapBoxMap?.getStyle {
            mapBoxMap?.locationComponent?.run {
                // Activated once per map; later calls only enable it.
                if (!isLocationComponentActivated) activateLocationComponent(LocationComponentActivationOptions.builder(ctx, it).build())
                isLocationComponentEnabled = true
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Keeps each permission whose matching result is granted; a missing result counts as
        // denied, so denied fine and granted coarse passes only coarse.
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        // Other request codes, or no grants at all, are not passed on.
        if (requestCode == RC_LOCATION && granted.isNotEmpty()) onPermissionsGranted(requestCode, granted)
    }

    fun changeStyle(style: EtMapboxStyle) {
        // The switch button stays disabled until the new style finishes loading and the listener
        // from onViewCreated enables it.
        view?.findViewById<View>(R.id.changeMapButton)?.isEnabled = false
        val uri = style.uri
        // A style uri wins over a prebuilt style.
        if (uri != null) mapBoxMap?.setStyle(Style.Builder().fromUri(uri))
        else style.style?.let { mapBoxMap?.setStyle(it) }
    }

    /**
     * Only point geometries convert; a line or polygon gives null.
     */
    fun convertToLatLng(feature: Feature): LatLng? = (feature.geometry() as? Point)?.let { LatLng(it.latitude(), it.longitude()) }

    fun setCameraPosition(latLng: LatLng?, zoom: Double?) {
        // A null position does nothing, and a null zoom uses 13.0.
        latLng?.let { mapBoxMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it, zoom ?: 13.0)) }
    }

    fun animateCameraToSelection(feature: Feature, zoom: Double?) {
        // Same defaults as setCameraPosition, but animated and taken from a feature, so non-point
        // features do nothing.
        convertToLatLng(feature)?.let { mapBoxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, zoom ?: 13.0)) }
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // On the way down the map is told before the superclass, and on the way up after it.
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Clearing both references means helpers called after the view is gone do nothing instead
        // of touching a destroyed map.
        mapView?.onDestroy()
        mapView = null
        mapBoxMap = null
        super.onDestroyView()
    }
}
