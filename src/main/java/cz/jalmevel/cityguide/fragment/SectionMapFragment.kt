/*
 * Shows one guide section on a Mapbox map, driven by the Bundle arguments that newInstance builds.
 * onCreate posts those arguments into MapViewModelNew, and each emission of filtredItems is turned
 * into GeoJSON point features per category. The features are kept in featureCollections, keyed by
 * layer name, and pushed into GeoJsonSources. Each source is drawn by a SymbolLayer whose icon
 * image id is a per-layer prefix plus the item guid, and a GPX track is drawn by a LineLayer.
 * Every finished style load rebuilds sources, layers and the click listener before the data is
 * drawn. A tap selects a feature through selectedFeatureGuid and the PROPERTY_SELECTED flag, which
 * enlarges its icon, and shows its detail in a bottom sheet, while a main-looper Handler re-posts
 * the data URLs periodically while the fragment is resumed.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.concat
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.match
import com.mapbox.mapboxsdk.style.expressions.Expression.stop
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.utils.Bitmaps
import cz.jalmevel.cityguide.utils.EtAnimator
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.viewModel.MapViewModelNew
import cz.jalmevel.cityguide.viewModel.ITEMS_MHD
import cz.jalmevel.cityguide.viewModel.ITEMS_OTHER
import cz.jalmevel.cityguide.viewModel.ITEMS_PARKING
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.navigateFromHeretoB
import cz.jalmevel.et_kutils.visible

/**
 * As refresIconDelegate, this fragment maps startAnimation and stopAnimation onto animator.
 * onCreate registers it as mapViewModelNew.refreshIconDelegate, so any delegate calls the view
 * model makes reach the refresh icon animation.
 */
open class SectionMapFragment : MapBoxMapFragment(), refresIconDelegate {

    override fun startAnimation() {
        animator.startRefreshAnimation()
    }

    override fun stopAnimation() {
        animator.stopRefreshAnimation()
    }

    /**
     * getRefreshDrawable of this animator also serves as the menu icon in onCreateOptionsMenu;
     * when it returns null, no refresh menu item is created at all.
     */
    val animator = EtAnimator(R.drawable.icon_refresh_anim_2)

    override var fullControlDisabled: Boolean = false

    /**
     * PROPERTY_SELECTED is read by the iconSize expression in addSymbolLayer, and PROPERTY_GUID is
     * set on every feature and appended to the layer's marker prefix to pick its icon image.
     */
    private val PROPERTY_SELECTED = "PROPERTY_SELECTED"
    private val PROPERTY_GUID = "PROPERTY_GUID"
    /**
     * Each layer name yields three ids through the helpers below, e.g. SYMBOL_MHD gives source
     * "SYMBOL_MHD_SOURCE_ID", layer "SYMBOL_MHD_LAYER_ID" and image prefix
     * "MAP_MARKER_SYMBOL_MHD_".
     */
    val SYMBOL_BASIC_LAYER = "SYMBOL_BASIC"
    val SYMBOL_CONTAINER_LAYER = "SYMBOL_CONTAINER"
    val SYMBOL_MHD_LAYER = "SYMBOL_MHD"
    val SYMBOL_PARKING_LAYER = "SYMBOL_PARKING_LAYER"
    val SYMBOL_CLOSURE_LAYER = "SYMBOL_CLOSURE_LAYER"
    val LINE_LAYER = "LINE_LAYER"

    /**
     * Container marker bitmaps keyed by the raw MAP_CONTAINER attribute value, so items with the
     * same container string share one bitmap; entries are only added, in getContainerMarkerBitmap.
     */
    val cashedMarkers = HashMap<String, Bitmap>()

    /**
     * Set from the filters observer in onCreateOptionsMenu; null until the first emission and
     * again whenever the menu is rebuilt.
     */
    var filterItem: MenuItem? = null

    /**
     * Guid of the selected feature, or null when nothing is selected. It outlives the feature
     * objects, so refreshSymbolSources can re-mark the rebuilt feature with the same guid as
     * selected.
     */
    private var selectedFeatureGuid: Long? = null

    /**
     * Layer name to current collection. handleClickIcon queries exactly the layers whose names are
     * keys here, and zoomToBounds reads its points, so entries exist only after
     * addFeatureCollectionToSource ran for that name.
     */
    private val featureCollections = HashMap<String, FeatureCollection>()

    /**
     * Scoped to this fragment through ViewModelProviders.of(this), so the view model lives as long
     * as the fragment, not the activity.
     */
    val mapViewModelNew: MapViewModelNew by lazy {
        ViewModelProviders.of(this).get(MapViewModelNew::class.java)
    }

    /**
     * False until filtredItems first emits; that first emission runs logic(), including the camera
     * move, and later emissions only rebuild symbols so the camera stays where the user left it.
     */
    var zoomed = false

    /**
     * GPX file path from the PATH argument; refreshLineSources reads the track from it.
     */
    var trackPath: String? = null

    /**
     * Track points rebuilt by refreshLineSources. zoomToBounds adds them to the bounds but not to
     * its counter, so with no point features the camera falls back to lastMarker and ignores the
     * track.
     */
    var listLngLatPath: ArrayList<LatLng>? = null

    /**
     * Created on the main looper in onCreate, so updateMHDTask and the refreshes it triggers run
     * on the UI thread.
     */
    var mhdHandler: Handler? = null

    /**
     * Self-rescheduling poll: onResume posts it for an immediate first run, each run re-posts
     * itself after c.refreshTimeOfMHDItemsMS milliseconds, and onPause removes the pending run, so
     * polling happens only between resume and pause.
     */
    private val updateMHDTask = object : Runnable {
        override fun run() {
            refreshRefreshableData()
            mhdHandler?.postDelayed(this, c.refreshTimeOfMHDItemsMS)
        }
    }

    override fun onPause() {
        // Pending runs are dropped before super.onPause, so no refresh starts while the fragment
        // is paused.
        mhdHandler?.removeCallbacks(updateMHDTask)
        super.onPause()
    }

    /**
     * Copies the arguments into the view model with postValue, so the values arrive on the main
     * thread after this method returns. It then observes filtredItems with the fragment as
     * lifecycle owner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mhdHandler = Handler((Looper.getMainLooper()))
        try {
            arguments?.apply {
                // Bundle.getInt gives 0 when SECTION_COLOR is absent, though newInstance always
                // writes it; sectionColorDark is that colour passed through ColorsUtils.darken
                // with 12.
                val sectionColorInt = getInt(SECTION_COLOR)
                sectionColor = sectionColorInt
                sectionColorDark = ColorsUtils.darken(sectionColorInt, 12)
            }
            arguments?.getString(SECTION_TITLE)?.let {
                sectionTitle = it
            }
            arguments?.let {
                // Bundle.getLong gives 0 for a missing SECTION_GUID, so 0 is posted as the section
                // guid whenever arguments exist without one.
                val guid = it.getLong(SECTION_GUID)
                mapViewModelNew.sectionGuid.postValue(guid)
            }
            // Item guids are posted only when the argument is present; newInstance omits it when
            // neither itemGuids nor a non-empty items list was given.
            if (arguments?.getLongArray(ITEM_GUIDS) != null) {
                mapViewModelNew.itemGuids.postValue(
                    arguments?.getLongArray(
                        ITEM_GUIDS
                    )?.toCollection(ArrayList())
                )
            }
            arguments?.getString(PATH)?.let {
                trackPath = it
                mapViewModelNew.gpxPath.postValue(it)
            }
            arguments?.getString(MHD_URL)?.let {
                mapViewModelNew.mhdUrl.postValue(it)
            }
            arguments?.getString(CLOSURE_URL)?.let {
                mapViewModelNew.closureUrl.postValue(it)
            }
            arguments?.getString(CUSTOM_URL)?.let {
                mapViewModelNew.customUrl.postValue(it)
            }
            mapViewModelNew.refreshIconDelegate = this
            // The first emission sets zoomed and runs the full logic(): symbols, line and camera.
            // Every later emission only rebuilds the symbol sources with new data.
            mapViewModelNew.filtredItems.observe(this) { if (zoomed) refreshSymbolSources(true) else { zoomed = true; logic() } }
        } catch (e: Exception) {
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        if (activity is MainActivity) {
            activity.showToolbar(sectionColor, sectionTitle, true)
        }
        (activity as? MainActivity)?.hideToolbar()
        view!!.findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener {
            activity.onBackPressed()
        }
        // With c.useOldMapComponent the toolbar card shows only when an MHD_URL argument exists;
        // otherwise it is always visible.
        view!!.findViewById<CardView>(R.id.toolbarCardView)
            .visible(if (c.useOldMapComponent) arguments?.getString(MHD_URL) != null else true)
        val toolbar = view!!.findViewById<Toolbar>(R.id.fragmentToolbar)
        toolbar.title = sectionTitle.trim()
        (activity as MainActivity).setSupportActionBar(view!!.findViewById(R.id.fragmentToolbar))
        activity.handleBottomNavigation(false)
    }

    /**
     * The refresh item is added only when the animator has a drawable and SHOW_REFRESH_BUTTON is
     * true; tapping it runs the same refreshRefreshableData as the periodic task.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (animator.getRefreshDrawable() != null) {
            arguments?.let {
                if (it.getBoolean(SHOW_REFRESH_BUTTON, false)) {
                    createMenuItem(
                        title = appContext.getString(R.string.refresh),
                        icon = animator.getRefreshDrawable()
                    ) {
                        refreshRefreshableData()
                    }
                }
            }
        }
        // Reset here, then set again once filters emit on the view's lifecycle; a rebuilt menu
        // replaces the observer.
        filterItem = null
        mapViewModelNew.filters.removeObservers(viewLifecycleOwner)
        // A null filter map hides the filter item; any non-null map shows it and wires its click
        // to showFilterDialog, returning true to consume the click.
        mapViewModelNew?.filters?.observe(viewLifecycleOwner) { filterMap ->
            filterItem = menu.findItem(R.id.menu_item_filter)?.apply { isVisible = filterMap != null; setOnMenuItemClickListener { showFilterDialog(); true } }
        }
    }

    private fun showFilterDialog() {
        val ft = childFragmentManager.beginTransaction()
        // The tag check keeps a second filter dialog from stacking on top of one already shown.
        if (childFragmentManager.findFragmentByTag("dialog_filter_mapboxmap") != null) {
            return
        }

        val sectionGuid = arguments?.getLong(SECTION_GUID)

        val dialogFilter = SectionMapFilterDialogFragment()
        val layoutParams = WindowManager.LayoutParams()
        dialogFilter.dialog?.window?.let {
            layoutParams.copyFrom(it.attributes)

            // The dialog width is 60% of the display width, e.g. 1080 px wide gives 648 px; the
            // height wraps its content.
            layoutParams.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        dialogFilter.dialog?.window?.attributes = layoutParams
        dialogFilter.show(ft, "dialog_filter_mapboxmap")
    }

    /**
     * Linear scan over every collection that returns the first feature whose guid matches
     * selectedFeatureGuid. When nothing is selected the comparison with null never matches, so the
     * result is null.
     */
    fun getSelectedFeature(): Feature? {
        for (fc in featureCollections.values) {
            val features = fc.features()
            features?.forEach {
                if (selectedFeatureGuid == it.getNumberProperty(PROPERTY_GUID).toLong()) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Looks the selection up among the filtered items of all categories rather than among
     * features, because navigation needs the item's own latitude and longitude.
     */
    fun getSelectedItem(): Item? {

        mapViewModelNew.filtredItems.value?.values?.forEach {
            it.forEach {
                val guid = selectedFeatureGuid
                if (guid != null && guid == it.guid) {
                    return it
                }
            }
        }

        return null
    }

    /**
     * Called with first false when the map is set up again: camera, symbols and the previous
     * selection are restored before the UI setup below. showLoading comes first because
     * hideLoading is reached through the camera callbacks in zoomToBounds.
     */
    override fun initMapbox(first: Boolean) {

        showLoading()
        if (!first) {
            zoomToBounds()
            refreshSymbolSources(true)
            val feature = getSelectedFeature()
            if (feature != null) {
                setSelected(feature)
            }
        }
        // Nothing below runs without a context and a map, including the listeners and the initial
        // style.
        if (context == null || getMapBoxMap() == null) return
        // Location display is enabled only once a style is loaded, through the getStyle callback.
        getMapBoxMap()?.getStyle(Style.OnStyleLoaded {
            enampleMyLocation()
        })
        getMapBoxMap()?.uiSettings?.isRotateGesturesEnabled = false
        getMapBoxMap()?.uiSettings?.isAttributionEnabled = false
        getMapBoxMap()?.uiSettings?.isLogoEnabled = false

        // The sheet starts hidden and only opens when showBottomInfoWindow finds a detail
        // fragment.
        hideBottomInfoWindow()

        view!!.findViewById<FloatingActionButton>(R.id.navigationButton).setOnClickListener {
            val item = getSelectedItem()
            if (item != null) {
                navigateFromHeretoB(
                    requireActivity(),
                    item.latitude!!.toDouble(),
                    item.longitude!!.toDouble(),
                    sectionTitle
                )
            }
        }

        val bottomSheetBehavior =
            BottomSheetBehavior.from(view!!.findViewById(R.id.bottomSheetFrameLayout))
        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            // Hiding the sheet, by swipe or by hideBottomInfoWindow, clears the selection.
            // refreshSymbolSources(false) then re-sends the unchanged collections so the in-memory
            // PROPERTY_SELECTED reset reaches the map and the enlarged icon shrinks back.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        deselectAll()
                        view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)
                        refreshSymbolSources(false)
                    }
                }
            }
        })
        // The style switch button is shown but starts disabled here.
        with(view!!.findViewById<FloatingActionButton>(R.id.changeMapButton)) {
            isEnabled = false
            visible(true)
            setOnClickListener {
                // Finds the current style by URL for the old component and by name for the new
                // one, treats not found as 0 and steps to the next entry with wrap-around. With
                // three styles, index 1 loads 2, index 2 loads 0, and an unknown style loads 1.
                var enabledIndex = c.mapboxStylesToSwitch.indexOfFirst { style ->
                    getMapBoxMap()?.style?.url == style.uri
                }
                if (enabledIndex == -1) enabledIndex = 0
                var enabledNewIndex = c.mapboxStylesToSwitch.indexOfFirst { style ->
                    getMapBoxMap()?.style?.name == style.fullName
                }
                if (enabledNewIndex == -1) enabledNewIndex = 0
                val enabled =
                    if (c.useOldMapComponent) enabledIndex else enabledNewIndex

                val nextIndexToLoad =
                    if (enabled == c.mapboxStylesToSwitch.size - 1) 0 else enabled + 1
                var style = c.mapboxStylesToSwitch[nextIndexToLoad]
                changeStyle(style)
            }

        }
        view!!.findViewById<MapView>(R.id.mapBoxMapView).addOnDidFailLoadingMapListener {
            Log.d("SectionMapFragment", "failed")
        }

        // A newly loaded style does not keep the runtime sources and layers added to the previous
        // one, so every fully loaded style rebuilds them. Satellite and vector styles currently
        // get the same setup.
        view!!.findViewById<MapView>(R.id.mapBoxMapView).addOnDidFinishLoadingStyleListener {
            if (!c.useOldMapComponent && getMapBoxMap()?.style?.isFullyLoaded == true) {
                if (c.mapboxStylesToSwitch.find { it.uri == getMapBoxMap()?.style!!.uri }?.isSatellite == true) {
                    setUpLayersForSatellite()
                } else {
                    setUpLayersForVector()
                }
            }
        }
        // The first configured style is used, or EtMapboxStyle.street when none is configured; a
        // URI takes precedence over an inline style.
        val style = (
                c.mapboxStylesToSwitch.firstOrNull()
                    ?: EtMapboxStyle.street
                )

        when {
            style.uri != null -> getMapBoxMap()?.setStyle(Style.Builder().fromUri(style.uri!!))
            style.style != null -> getMapBoxMap()?.setStyle(style.style)
        }


    }

    override fun onResume() {
        super.onResume()
        // Starts the poll chain with an immediate run; onPause ends it.
        mhdHandler?.post(updateMHDTask)
    }

    /**
     * Re-posts every data URL argument that is present, unchanged values included, to the view
     * model LiveData; arguments that are absent are skipped.
     */
    fun refreshRefreshableData() {
        refreshEditorData()
        refreshCustomData()
        refreshMHDData()
        refreshParkingData()
    }

    fun refreshEditorData() {
        arguments?.getString(CLOSURE_URL)?.let {
            mapViewModelNew.closureUrl.postValue(it)
        }
    }

    fun refreshCustomData() {
        arguments?.getString(CUSTOM_URL)?.let {
            mapViewModelNew.customUrl.postValue(it)
        }
    }

    fun refreshMHDData() {
        arguments?.getString(MHD_URL)?.let {
            mapViewModelNew.mhdUrl.postValue(it)
        }
    }

    /**
     * Appends one g[guid]=value pair per parking item that has a PARKING attribute, using the
     * unfiltered parkingItems. Items 5 with "A1" and 7 with "B2" give base + "?g[5]=A1&g[7]=B2&",
     * and with no such items the result is base + "?".
     */
    fun refreshParkingData() {
        arguments?.getString(PARKING_URL)?.let {
            var url = "?"
            mapViewModelNew.parkingItems.value?.forEach {
                it as ItemFull
                val attribute = it.attributes.find {
                    it.type == AttributeType.PARKING.value
                }
                if (attribute != null) {
                    url += "g[" + it.guid + "]" + "=" + attribute?.value + "&"
                }
            }
            mapViewModelNew.parkingUrl.postValue(it + url)
        }
    }

    /**
     * The order matters: symbols fill featureCollections and the line fills listLngLatPath, and
     * zoomToBounds then reads both.
     */
    fun logic() {
        refreshSymbolSources(true)
        refreshLineSources()
        zoomToBounds()
    }

    /**
     * Collects every point feature and any track points into one bounds builder and counts the
     * points. The camera then follows the case order below.
     */
    fun zoomToBounds() {
        val toBuild = LatLngBounds.Builder()
        var counter = 0
        var feature: Feature? = null
        featureCollections.forEach { (_, fc) ->
            fc.features()?.forEach { f ->
                (f?.geometry() as? Point)?.let {
                    it.coordinates()?.let {
                        // GeoJSON stores coordinates as longitude then latitude, so index 1 is the
                        // latitude and index 0 the longitude.
                        val latitude = it.get(1).toDouble()
                        val longitude = it.get(0).toDouble()
                        toBuild.include(
                            LatLng(
                                latitude,
                                longitude
                            )
                        )
                        feature = f
                        counter++
                    }
                }
            }
        }
        listLngLatPath?.let {
            toBuild.includes(it)
        }
        // With ZOOM_TO_MY_LOCATION, an active location component and a known last location, the
        // camera centres there at zoom 13 and all bounds logic is skipped; otherwise it falls
        // through.
        if (arguments?.getBoolean(ZOOM_TO_MY_LOCATION, false) == true) {
            getMapBoxMap()?.apply {
                if (locationComponent?.isLocationComponentActivated == true &&
                    getMapBoxMap()?.locationComponent?.lastKnownLocation != null
                ) {
                    getMapBoxMap()?.locationComponent?.lastKnownLocation?.let {
                        val latLng = LatLng().apply {
                            latitude = it.latitude
                            longitude = it.longitude
                        }
                        getMapBoxMap()?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.0))
                    }
                    hideLoading()
                    return
                }
            }
        }
        // Two or more points fit the bounds with 100 padding, one point zooms to 13 and selects it
        // without animation, and zero points centre lastMarker at zoom 13. Every branch ends in
        // hideLoading.
        if (counter > 1) {
            getMapBoxMap()?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(toBuild.build(), 100),
                object : MapboxMap.CancelableCallback {
                    override fun onFinish() {
                        hideLoading()
                    }

                    override fun onCancel() {
                        hideLoading()
                    }
                })
        } else if (counter == 1) {
            feature?.let {
                getMapBoxMap()?.cameraPosition = CameraPosition.Builder()
                    .zoom(13.0)
                    .build()

                hideLoading()
                setSelected(it, false)
            }
        } else {
            getMapBoxMap()?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(lastMarker, 13.0),
                object : MapboxMap.CancelableCallback {
                    override fun onFinish() {
                        hideLoading()
                    }

                    override fun onCancel() {
                        hideLoading()
                    }
                })
        }
    }

    /**
     * Starts at c.defaultLocation. refreshSymbolSources overwrites it with each item that has both
     * coordinates, in the order other, parking, MHD, so the last such MHD item wins when present.
     */
    var lastMarker: LatLng = LatLng().apply {
        latitude = c.defaultLocation.lat
        longitude = c.defaultLocation.lng
    }

    fun getSourceIdForLayer(layerName: String): String {
        return layerName + "_SOURCE_ID"
    }

    fun getLayerIdForLayer(layerName: String): String {
        return layerName + "_LAYER_ID"
    }

    fun getMapMarkerPrefixForLayer(layerName: String): String {
        return "MAP_MARKER_" + layerName + "_"
    }

    /**
     * Replaces the layer's collection with an empty one on every call but adds the source only
     * when the style lacks it. An existing source keeps its old data until the next
     * refreshSymbolSources or refreshLineSources.
     */
    fun addFeatureCollectionToSource(layerName: String) {
        val featureCollection: FeatureCollection =
            FeatureCollection.fromFeatures(ArrayList<Feature>())
        featureCollections.put(layerName, featureCollection)
        val geoJsonSource = GeoJsonSource(getSourceIdForLayer(layerName), featureCollection)
        if (getMapBoxMap()?.style?.getSource(getSourceIdForLayer(layerName)) == null) {
            getMapBoxMap()?.style?.addSource(geoJsonSource)
        }
    }

    /**
     * Closure gets a source and, in setUpSymbolLayers, a layer, but refreshSymbolSources writes no
     * data into it.
     */
    fun setupSymbolSources() {
        addFeatureCollectionToSource(SYMBOL_BASIC_LAYER)
        addFeatureCollectionToSource(SYMBOL_CONTAINER_LAYER)
        addFeatureCollectionToSource(SYMBOL_MHD_LAYER)
        addFeatureCollectionToSource(SYMBOL_PARKING_LAYER)
        addFeatureCollectionToSource(SYMBOL_CLOSURE_LAYER)
    }

    fun setupLineSources() {
        addFeatureCollectionToSource(LINE_LAYER)
    }

    /**
     * The feature is created only when lets runs its block with both coordinates; the marker image
     * is registered regardless. Its id, e.g. "MAP_MARKER_SYMBOL_BASIC_42" for guid 42, matches
     * what the layer's iconImage expression builds.
     */
    fun createBasicFearure(item: Item): Feature? {
        val featureProperties = JsonObject()
        var feature: Feature? = null
        lets(item.longitude, item.latitude) { lognitude: Float, latitude: Float ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature = Feature.fromGeometry(
                Point.fromLngLat(
                    lognitude.toDouble(),
                    latitude.toDouble()
                ), featureProperties
            )
        }
        val basicMarkerBitmap = getBasicMarkerBitmap(item)
        if (basicMarkerBitmap != null) {
            getMapBoxMap()?.style?.addImage(
                getMapMarkerPrefixForLayer(SYMBOL_BASIC_LAYER) + item.guid, basicMarkerBitmap
            )
        }
        return feature
    }

    fun createParkingFearure(item: ItemFull): Feature? {
        val featureProperties = JsonObject()
        var feature: Feature? = null
        lets(item.longitude, item.latitude) { lognitude: Float, latitude: Float ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature = Feature.fromGeometry(
                Point.fromLngLat(
                    lognitude.toDouble(),
                    latitude.toDouble()
                ), featureProperties
            )
        }
        // Builds the point feature exactly like createBasicFearure; both branches return that same
        // feature and differ only in the label bitmap registered under the parking prefix.
        val parkingStringSplited =
            item.attributes.find { it.type == AttributeType.PARKING_FREE_SPOTS.value }?.value
                ?.split("/")
        // Free spots are expected as "free/total", e.g. "12/50". The label is "12", in the free
        // colour because 12 > 0; "0/50" uses the full colour. Any other shape, or a free count
        // that is not a number, gets the gray "P" marker.
        if (parkingStringSplited != null && parkingStringSplited.size == 2) {
            val parkingMarkerBitmap = getParkingMarkerBitmap(
                parkingStringSplited[0],
                parkingStringSplited[0].toIntOrNull()?.let { it > 0 }
            )
            if (parkingMarkerBitmap != null) {
                getMapBoxMap()?.style?.addImage(
                    getMapMarkerPrefixForLayer(SYMBOL_PARKING_LAYER) + item.guid,
                    parkingMarkerBitmap
                )
            }
            return feature
        } else {
            val parkingMarkerBitmap = getParkingMarkerBitmap("",null)
            if (parkingMarkerBitmap != null) {
                getMapBoxMap()?.style?.addImage(
                    getMapMarkerPrefixForLayer(SYMBOL_PARKING_LAYER) + item.guid,
                    parkingMarkerBitmap
                )
            }
            return feature
        }
    }

    /**
     * Same feature construction as the other creators, with the image taken from
     * getMhdMarkerBitmap under the MHD prefix.
     */
    fun createMhdFearure(item: Item): Feature? {
        val featureProperties = JsonObject()
        var feature: Feature? = null
        lets(item.longitude, item.latitude) { lognitude: Float, latitude: Float ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature = Feature.fromGeometry(
                Point.fromLngLat(
                    lognitude.toDouble(),
                    latitude.toDouble()
                ), featureProperties
            )
        }
        val mhdMarkerBitmap = getMhdMarkerBitmap(item)
        if (mhdMarkerBitmap != null) {
            getMapBoxMap()?.style?.addImage(
                getMapMarkerPrefixForLayer(SYMBOL_MHD_LAYER) + item.guid, mhdMarkerBitmap
            )
        }
        return feature
    }

    /**
     * Same feature construction, with the image from getContainerMarkerBitmap, which may be a
     * cached bitmap shared with other items.
     */
    fun createContainerFeature(item: ItemFull): Feature? {
        val featureProperties = JsonObject()
        var feature: Feature? = null
        lets(item.longitude, item.latitude) { lognitude: Float, latitude: Float ->
            featureProperties.addProperty(PROPERTY_GUID, item.guid.toString())
            feature = Feature.fromGeometry(
                Point.fromLngLat(
                    lognitude.toDouble(),
                    latitude.toDouble()
                ), featureProperties
            )
        }
        val containerMarkerBitmap = getContainerMarkerBitmap(item)
        if (containerMarkerBitmap != null) {
            getMapBoxMap()?.style?.addImage(
                getMapMarkerPrefixForLayer(SYMBOL_CONTAINER_LAYER) + item.guid, containerMarkerBitmap
            )
        }
        return feature
    }

    /**
     * Draws the track as a 5-pixel line in a fixed colour; the layer is added only once per style.
     */
    private fun setupLineLayer() {
        val lineLayer = LineLayer(getLayerIdForLayer(LINE_LAYER), getSourceIdForLayer(LINE_LAYER))
        lineLayer.setProperties(
            lineWidth(5f),
            lineColor(Color.parseColor("#004677"))
        )
        if (getMapBoxMap()?.style?.getLayer(getLayerIdForLayer(LINE_LAYER)) == null) {
            getMapBoxMap()?.style?.addLayer(lineLayer)
        }
    }

    /**
     * Adds the layer only when missing. The icon is the image registered as prefix + guid, overlap
     * is allowed so markers don't hide each other, and the bottom anchor puts the pin tip on the
     * coordinate. The size is 1.5 when PROPERTY_SELECTED converts to the string "true" and 1.0 for
     * anything else.
     */
    fun addSymbolLayer(layerName: String) {
        if (getMapBoxMap()?.style?.getLayer(getLayerIdForLayer(layerName)) == null) {
            val symbolLayer =
                SymbolLayer(getLayerIdForLayer(layerName), getSourceIdForLayer(layerName))
            symbolLayer.withProperties(
                iconImage(
                    concat(
                        literal(getMapMarkerPrefixForLayer(layerName)),
                        get(PROPERTY_GUID)
                    )
                ),
                iconAllowOverlap(true),
                iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                PropertyFactory.iconSize(
                    match(
                        (Expression.toString(get(PROPERTY_SELECTED))),
                        literal(1.0f),
                        stop(
                            "true", 1.5f
                        )
                    )
                )
            )
            getMapBoxMap()?.style?.addLayer(symbolLayer)
        }
    }

    private fun setUpLayersForSatellite() = setUpLayersForVector()

    /**
     * Sources are created before the layers that reference their ids; logic() runs last, once
     * there is somewhere to draw.
     */
    private fun setUpLayersForVector() {
        setupSymbolSources(); setupLineSources(); setupLineLayer(); setUpSymbolLayers(); setupClickListeners(); logic()
    }

    private fun setUpSymbolLayers() {
        addSymbolLayer(SYMBOL_BASIC_LAYER)
        addSymbolLayer(SYMBOL_CONTAINER_LAYER)
        addSymbolLayer(SYMBOL_MHD_LAYER)
        addSymbolLayer(SYMBOL_PARKING_LAYER)
        addSymbolLayer(SYMBOL_CLOSURE_LAYER)
    }

    /**
     * Takes the first trek that has segments, then its first segment's points, and skips pairs
     * missing either coordinate. listLngLatPath is rebuilt from scratch each time, and the
     * LineString is built in longitude-latitude order; with no track the line source gets an empty
     * LineString.
     */
    fun refreshLineSources() {
        val listLngLat = ArrayList<com.mapbox.geojson.Point>()
        val pairs = (PreparatorUtils.getGpxFile(trackPath))?.let {
            (it.treks?.find { !it.trekSegments.isNullOrEmpty() })
        }?.trekSegments?.
            firstOrNull()
            ?.trekPoints
            ?.map { Pair(it.latitude,it.longitude) }
        listLngLatPath = ArrayList()
        pairs?.forEach { latLng ->
            latLng?.let { lats ->
                lats.first?.let { lat ->
                    lats.second?.let { lng ->
                        listLngLatPath?.add(LatLng(lat, lng))
                        listLngLat.add(
                            com.mapbox.geojson.Point.fromLngLat(
                                lng,
                                lat
                            )
                        )
                    }
                }
            }
        }
        val line = getMapBoxMap()?.style?.getSource(getSourceIdForLayer(LINE_LAYER))
        (line as? GeoJsonSource)?.setGeoJson(
            com.mapbox.geojson.LineString.fromLngLats(
                listLngLat
            )
        )
    }

    /**
     * With newData true, rebuilds features for the other, parking and MHD categories from
     * filtredItems. With false, it only re-sends the existing collections, so in-place
     * PROPERTY_SELECTED changes become visible. A category's collection is replaced only when its
     * source and collection exist and the category is present in filtredItems; otherwise the
     * previous collection is sent again.
     */
    private fun refreshSymbolSources(newData: Boolean = false) {
        val containerSymbolLayers = ArrayList<Feature>()
        val symbolLayers = ArrayList<Feature>()
        if (newData) {
            mapViewModelNew.filtredItems.value?.get(ITEMS_OTHER)?.forEach {
                it as ItemFull
                var feature: Feature? = null
                // Items with a MAP_CONTAINER attribute go to the container layer. The basic
                // feature is the fallback whenever no container feature was created.
                var isContainer = it.attributes.find {
                    it.type == AttributeType.MAP_CONTAINER.value
                } != null
                if (isContainer) {
                    feature = createContainerFeature(it)
                    feature?.let { feature ->
                        if (selectedFeatureGuid != null && selectedFeatureGuid == it.guid) {
                            // Re-marks the rebuilt feature of the still-selected item and re-shows
                            // its detail sheet, so a data refresh doesn't drop the selection.
                            setSelectedForRefreshData(feature)
                        }
                        containerSymbolLayers.add(feature)
                    }
                }
                if (feature == null) {
                    feature = createBasicFearure(it)
                    feature?.let { feature ->
                        if (selectedFeatureGuid != null && selectedFeatureGuid == it.guid) {
                            setSelectedForRefreshData(feature)
                        }
                        symbolLayers.add(feature)
                    }
                }
                // The last item with both coordinates becomes lastMarker.
                lets(it.longitude, it.latitude) { longitude: Float, latitude: Float ->
                    lastMarker = LatLng(
                        latitude.toDouble(),
                        longitude.toDouble()
                    )
                }
            }
        }
        val contaioner =
            getMapBoxMap()?.style?.getSource(getSourceIdForLayer(SYMBOL_CONTAINER_LAYER))
        (contaioner as? GeoJsonSource)?.let {
            // Before sources are set up no collection exists for the name, so this data is neither
            // stored nor drawn.
            if (featureCollections[SYMBOL_CONTAINER_LAYER] != null) {
                if (newData && mapViewModelNew.filtredItems.value?.get(ITEMS_OTHER) != null) {
                    featureCollections[SYMBOL_CONTAINER_LAYER] =
                        FeatureCollection.fromFeatures(containerSymbolLayers)
                }
                it.setGeoJson(featureCollections[SYMBOL_CONTAINER_LAYER])
            }
        }
        val symbol =
            getMapBoxMap()?.style?.getSource(getSourceIdForLayer(SYMBOL_BASIC_LAYER))
        (symbol as? GeoJsonSource)?.let {
            if (featureCollections[SYMBOL_BASIC_LAYER] != null) {
                if (newData && mapViewModelNew.filtredItems.value?.get(ITEMS_OTHER) != null) {
                    featureCollections[SYMBOL_BASIC_LAYER] =
                        FeatureCollection.fromFeatures(symbolLayers)
                }
                it.setGeoJson(featureCollections[SYMBOL_BASIC_LAYER])
            }
        }
        val parkingSymbolLayers = ArrayList<Feature>()
        if (newData) {
            mapViewModelNew.filtredItems.value?.get(ITEMS_PARKING)?.forEach {
                val feature: Feature? = createParkingFearure(it as ItemFull)
                feature?.let { feature ->
                    if (selectedFeatureGuid != null && selectedFeatureGuid == it.guid) {
                        setSelectedForRefreshData(feature)
                    }
                    parkingSymbolLayers.add(feature)
                }
                lets(it.longitude, it.latitude) { longitude: Float, latitude: Float ->
                    lastMarker = LatLng(
                        latitude.toDouble(),
                        longitude.toDouble()
                    )
                }
            }
        }
        val parking =
            getMapBoxMap()?.style?.getSource(getSourceIdForLayer(SYMBOL_PARKING_LAYER))
        (parking as? GeoJsonSource)?.let {
            if (featureCollections[SYMBOL_PARKING_LAYER] != null) {
                if (newData && mapViewModelNew.filtredItems.value?.get(ITEMS_PARKING) != null) {
                    featureCollections[SYMBOL_PARKING_LAYER] =
                        FeatureCollection.fromFeatures(parkingSymbolLayers)
                }
                it.setGeoJson(featureCollections[SYMBOL_PARKING_LAYER])
            }
        }
        val mhdSymbolLayers = ArrayList<Feature>()
        if (newData) {
            mapViewModelNew.filtredItems.value?.get(ITEMS_MHD)?.forEach {
                val feature = createMhdFearure(it)
                feature?.let { feature ->
                    if (selectedFeatureGuid != null && selectedFeatureGuid == it.guid) {
                        setSelectedForRefreshData(feature)
                    }
                    mhdSymbolLayers.add(feature)
                }
                lets(it.longitude, it.latitude) { longitude: Float, latitude: Float ->
                    lastMarker = LatLng(
                        latitude.toDouble(),
                        longitude.toDouble()
                    )
                }
            }
        }
        val mhd =
            getMapBoxMap()?.style?.getSource(getSourceIdForLayer(SYMBOL_MHD_LAYER))
        (mhd as? GeoJsonSource)?.let {
            if (featureCollections[SYMBOL_MHD_LAYER] != null) {
                if (newData && mapViewModelNew.filtredItems.value?.get(ITEMS_MHD) != null) {
                    featureCollections[SYMBOL_MHD_LAYER] =
                        FeatureCollection.fromFeatures(mhdSymbolLayers)
                }
                it.setGeoJson(featureCollections[SYMBOL_MHD_LAYER])
            }
        }
    }

    /**
     * Turns each map tap into a screen point for queryRenderedFeatures and returns true, marking
     * the click as handled.
     */
    fun setupClickListeners() {
        getMapBoxMap()?.let { mapBoxMap ->
            mapBoxMap.addOnMapClickListener { point: LatLng ->
                val pointf = mapBoxMap.projection.toScreenLocation(point)
                pointf?.let {
                    handleClickIcon(it)
                }
                true
            }
        }
    }

    /**
     * Queries each layer in featureCollections at the tapped point and selects the first hit of
     * every layer that has one. When several layers are hit, the one iterated last in the HashMap
     * stays selected, and a tap on empty map clears the selection and hides the sheet.
     */
    private fun handleClickIcon(screenPoint: PointF) {
        var clickedItem = false
        featureCollections.forEach { (layerName, _) ->
            val features: List<Feature>? = getMapBoxMap()?.queryRenderedFeatures(
                screenPoint,
                getLayerIdForLayer(layerName)
            )
            if (features != null && features.isNotEmpty()) {
                val feature = features[0]
                setSelected(feature)
                clickedItem = true
            }
        }
        if (clickedItem == false) {
            deselectAll()
            hideBottomInfoWindow()
            refreshSymbolSources(false)
        }
    }

    /**
     * Used while rebuilding data: it marks the new feature and shows its detail, but leaves the
     * camera and selectedFeatureGuid alone.
     */
    private fun setSelectedForRefreshData(feature: Feature) {
        feature.addBooleanProperty(PROPERTY_SELECTED, true)
        showBottomInfoWindow(feature)
    }

    /**
     * Clears all flags first, then selects by guid rather than by identity, because the passed
     * feature may come from queryRenderedFeatures instead of featureCollections. The current zoom
     * is kept, and the final refresh re-sends the collections so the size change shows.
     */
    private fun setSelected(
        feature: Feature,
        withAnimation: Boolean = true
    ) {
        deselectAll()
        showBottomInfoWindow(feature)
        selectFeature(feature)
        if (withAnimation) {
            animateCameraToSelection(
                feature,
                getMapBoxMap()?.cameraPosition?.zoom
            )
        } else {
            val latLng = convertToLatLng(feature)
            setCameraPosition(
                latLng,
                getMapBoxMap()?.cameraPosition?.zoom
            )
        }
        refreshSymbolSources(false)
    }

    /**
     * Removes every child fragment, not only the detail one. Setting STATE_HIDDEN on a visible
     * sheet also fires the callback set up in initMapbox, which clears the selection.
     */
    fun hideBottomInfoWindow() {
        removeFragmentsFromBottomInfoWindow()
        view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)
        BottomSheetBehavior.from(
            view!!.findViewById(R.id.bottomSheetFrameLayout)
        ).state = BottomSheetBehavior.STATE_HIDDEN
    }

    override fun onDestroyView() {
        // Empties the info window container while the view still exists, before
        // super.onDestroyView.
        requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout).removeAllViews()
        super.onDestroyView()
    }

    /**
     * Each child fragment is removed in its own transaction.
     */
    fun removeFragmentsFromBottomInfoWindow() {
        val list = childFragmentManager.fragments
        for (fragment in list) {
            childFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * Picks the detail fragment by the item's category. For MHD and other items, a full item with
     * MAP_CONTAINER gets ContainerDetailFragment, any other full item gets
     * getDetailFragment(item), and a non-full item gets getDetailFragment(null). A parking item
     * gets getDetailFragment with the item when it is full, else null. The scan doesn't stop at a
     * match, so the last matching category wins.
     */
    open fun showBottomInfoWindow(feature: Feature) {
        val guid: Long? = feature.getNumberProperty(PROPERTY_GUID)?.toLong()
        var fragment: Fragment? = null
        (mapViewModelNew.filtredItems.value)?.keys?.forEach { key ->
            mapViewModelNew.filtredItems.value?.get(key)?.forEach {
                if (guid != null && it.guid == guid) {
                    if (key == ITEMS_MHD || key == ITEMS_OTHER) {
                        if (it is ItemFull) {
                            var attribute = it.attributes.find {
                                it.type == AttributeType.MAP_CONTAINER.value
                            }
                            if (attribute != null) {
                                fragment = ContainerDetailFragment.newInstance(
                                    it.title ?: "",
                                    MapUtils.getContainersTypeFromStringValue(attribute.value ?: "")
                                )
                            } else {
                                fragment = getDetailFragment(it)
                            }
                        } else {
                            fragment = getDetailFragment(null)
                        }
                    } else if (key == ITEMS_PARKING) {
                        fragment = getDetailFragment(it as? ItemFull)
                    }
                }
            }
        }
        if (fragment != null) {
            view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)
                .visible(true)
            view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(true)
            val layoutParams = view!!.findViewById<LinearLayout>(
                R.id.bottomSheetFrameLayout
            ).layoutParams
            // The sheet is sized to the map height minus 90.getDp(); a hidden sheet opens
            // collapsed, and an open sheet keeps its state.
            layoutParams.height =
                view!!.findViewById<MapView>(R.id.mapBoxMapView).height - 90.getDp()
            view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)
                .layoutParams = layoutParams
            val bottomSheetBehavior =
                BottomSheetBehavior.from(view!!.findViewById(R.id.bottomSheetFrameLayout))
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            childFragmentManager.beginTransaction()
                .replace(R.id.infoWindowFrameLayout, fragment!!)
                .addToBackStack(null)
                .commit()
        } else {
            // No matching item means no detail: the sheet and navigation button are hidden and
            // child fragments removed.
            view!!.findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)
                .visible(false)
            view!!.findViewById<FloatingActionButton>(R.id.navigationButton).visible(false)
            removeFragmentsFromBottomInfoWindow()
        }
    }

    /**
     * Open so subclasses can show a different detail fragment; the null item case comes from
     * showBottomInfoWindow.
     */
    open fun getDetailFragment(item: ItemFull?): DetailFragment {
        return DetailFragment.newInstance(item = item, fromMap = true)
    }

    /**
     * Sets PROPERTY_SELECTED on every stored feature whose guid property equals the given one,
     * across all layers, and records that guid as selectedFeatureGuid.
     */
    private fun selectFeature(feature: Feature) {
        featureCollections.forEach { (_, fc) ->
            fc.features()?.forEach { f ->
                if (f.getProperty(PROPERTY_GUID) == feature.getProperty(PROPERTY_GUID)) {
                    f.properties()?.addProperty(PROPERTY_SELECTED, true)
                    selectedFeatureGuid = f.getNumberProperty(PROPERTY_GUID).toLong()
                }
            }
        }
    }

    /**
     * Clears the flag on every stored feature as well as the guid; the map changes only after the
     * next refreshSymbolSources.
     */
    private fun deselectAll() {
        selectedFeatureGuid = null
        featureCollections.forEach { (_, fc) ->
            fc.features()?.forEach {
                it.properties()?.addProperty(PROPERTY_SELECTED, false)
            }
        }
    }

    /**
     * Returns null while detached from an activity, and the caller then registers no image.
     * item.color is hex without the hash, e.g. "FF0000" becomes "#FF0000"; without it,
     * colorPrimary is used.
     */
    private fun getBasicMarkerBitmap(item: Item): Bitmap? {
        return activity?.let { activity ->
            val iconUrl = item.iconUrl
            var color = getETColor(appContext, R.color.colorPrimary)
            item.color?.let {
                color = Color.parseColor("#$it")
            }
            MapUtils.getBasicMarkerBitmap(
                activity, item, iconUrl, color
            )
        }
    }

    /**
     * Null while detached. true and false choose the free or full colour for the given text; null
     * ignores the text and draws a gray "P" with black.
     */
    private fun getParkingMarkerBitmap(text: String,isFree: Boolean?): Bitmap? {
        return activity?.let { activityNotNull ->
            when (isFree) {
                true -> {
                    MapUtils.getStringBitmap(
                        activityNotNull,
                        text,
                        R.color.freeParkingColor
                    )
                }
                false -> {
                    MapUtils.getStringBitmap(
                        activityNotNull,
                        text,
                        R.color.fullParkingColor
                    )
                }
                else -> {
                    MapUtils.getStringBitmap(
                        activityNotNull,
                        "P",
                        R.color.gray,
                        R.color.black
                    )
                }
            }
        }
    }

    private fun getMhdMarkerBitmap(item: Item): Bitmap? {
        var bitmap: Bitmap
        return activity?.let { activityNotNull ->
            if (item.iconUrl?.isNotBlank() == true) {
                val url = UrlQuerySanitizer()
                url.allowUnregisteredParamaters = true
                url.parseUrl(item.iconUrl)
                val colorString = url.getValue("tint")
                val color = if (colorString != null) {
                    // Longer tint values have their last two characters moved to the front, e.g.
                    // "AABBCCDD" becomes "DDAABBCC", so Color.parseColor reads the trailing pair
                    // as the alpha of #AARRGGBB.
                    val normalizedColorString = if (colorString.length > 7) {
                        colorString.takeLast(2) + colorString.dropLast(2)
                    } else {
                        colorString
                    }
                    Color.parseColor("#" + normalizedColorString)
                } else {
                    etColor(R.color.primaryEtColor)
                }
                bitmap = MapUtils.getStringBitmapFromColor(
                    activityNotNull,
                    item.title ?: "",
                    color
                )
                (item as? ItemFull)?.apply {
                    // The pin is rotated by the BUS_DIRECTION value plus 90, e.g. "10" gives 100,
                    // and a missing value gives 70 + 90 = 160. When mergePinDirection returns
                    // null, the plain title bitmap is kept.
                    extractAttrs(AttributeType.BUS_DIRECTION)?.firstOrNull()?.let {
                        Bitmaps.mergePinDirection(
                            bitmap,
                            ((it.value?.toFloat()
                                ?: 70.0f) + 90f)
                        )?.let {
                            bitmap = it
                        }
                    }
                }
            } else {
                // Each listed iconId maps to its own colour resource; any other id uses
                // primaryEtColor.
                val color = when (item.iconId) {
                    9000 -> R.color.gray_darker
                    9001 -> R.color.busYellow
                    9002 -> R.color.busRed
                    9003 -> R.color.busBlue
                    else -> R.color.primaryEtColor
                }
                bitmap = MapUtils.getStringBitmap(
                    activityNotNull,
                    item.title ?: "",
                    color
                )
            }
            bitmap
        }
    }

    /**
     * The item must carry a MAP_CONTAINER attribute, since first throws otherwise;
     * refreshSymbolSources reaches this only for items where isContainer is true. The value is
     * split on spaces, e.g. "paper glass" gives two entries, and the cache is checked before
     * drawing.
     */
    private fun getContainerMarkerBitmap(item: ItemFull): Bitmap? {
        val attribute = item.attributes.first {
            it.type == AttributeType.MAP_CONTAINER.value
        }
        val containers = attribute?.value?.split(" ")
        val cahced = cashedMarkers[attribute.value]
        if (cahced != null) {
            return cahced
        }
        val bitmap = MapUtils.getContainerBitmap(containers ?: arrayListOf())
        // The cache is filled only when both the bitmap and the attribute value are non-null.
        lets(bitmap, attribute.value) { bitmap: Bitmap, value: String ->
            cashedMarkers[value] = bitmap
        }
        return bitmap
    }

    /**
     * Once permissions are granted, location is enabled and the camera recomputed, so
     * ZOOM_TO_MY_LOCATION can now take the location branch.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        enampleMyLocation()
        zoomToBounds()
    }

    override fun getAccessibilityText(): String {
        return getString(R.string.access_map_section, sectionTitle)
    }

    companion object {
        const val SECTION_COLOR = "SECTION_COLOR"
        const val SECTION_TITLE = "SECTION_TITLE"
        const val ITEM_GUIDS = "ITEM_GUIDS"
        const val SECTION_GUID = "SECTION_GUID"
        const val PATH = "PATH"
        const val MHD_URL = "MHD_URL"
        const val PARKING_URL = "PARKING_URL"
        const val CLOSURE_URL = "CLOSURE_URL"
        const val CUSTOM_URL = "CUSTOM_URL"
        const val SHOW_REFRESH_BUTTON = "SHOW_REFRESH_BUTTON"
        const val ZOOM_TO_MY_LOCATION = "ZOOM_TO_MY_LOCATION"

        /**
         * Builds the arguments that onCreate reads. Explicit itemGuids win over items, and guids
         * from items are stored only when there is at least one. Nullable values are written only
         * when non-null, while the colour, title and both booleans are always written, with a null
         * colour replaced by primaryEtColor.
         */
        fun newInstance(
            items: ArrayList<ItemFull>? = null,
            itemGuids: ArrayList<Long>? = null,
            sectionGuid: Long? = null,
            sectionTitle: String,
            sectionColor: Int?,
            path: String? = null,
            mhdUrl: String? = null,
            parkingUrl: String? = null,
            closureUrl: String? = null,
            customUrl: String? = null,
            showRefreshButton: Boolean = false,
            zoomToMyLocation: Boolean = false
        ):
                SectionMapFragment {
            val args = Bundle()
            val fragment = SectionMapFragment()
            args.putInt(
                SECTION_COLOR,
                sectionColor ?: getETColor(
                    appContext,
                    R.color.primaryEtColor
                )
            )
            if (itemGuids != null) {
                args.putLongArray(ITEM_GUIDS, itemGuids.toLongArray())
            } else {
                val arr = ArrayList<Long>()
                items?.forEach {
                    arr.add(it.guid)
                }
                if (arr.size > 0) {
                    args.putLongArray(ITEM_GUIDS, arr.toLongArray())
                }
            }
            sectionGuid?.let {
                args.putLong(SECTION_GUID, it)
            }
            path?.let {
                args.putString(PATH, it)
            }
            args.putString(SECTION_TITLE, sectionTitle)
            args.putBoolean(SHOW_REFRESH_BUTTON, showRefreshButton)
            mhdUrl?.let {
                args.putString(MHD_URL, it)
            }
            parkingUrl?.let {
                args.putString(PARKING_URL, it)
            }
            closureUrl?.let {
                args.putString(CLOSURE_URL, it)
            }
            args.putBoolean(ZOOM_TO_MY_LOCATION, zoomToMyLocation)
            customUrl?.let {
                args.putString(CUSTOM_URL, it)
            }
            fragment.arguments = args
            return fragment
        }
    }

}
