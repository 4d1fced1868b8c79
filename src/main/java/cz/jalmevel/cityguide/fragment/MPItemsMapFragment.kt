/*
 * Shows items from MpItemsViewModel as marker icons on a Mapbox map, with a bottom sheet that
 * holds a detail fragment for the tapped marker. The arguments given to newInstance are posted to
 * the view model in onCreate, and each change of filteredItems calls logic(), which rebuilds the
 * GeoJSON features, registers a marker image per item and fits the camera. Each finished style
 * load adds the source, the symbol layer and the click listener before the first rebuild.
 * Selection lives in selectedFeatureGuid plus a PROPERTY_SELECTED flag on the features in
 * featureCollections, and each change is pushed back to the source so icon sizes follow.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.content.Context

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.EtColor
import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPActionType
import cz.jalmevel.cityguide.model.MPAuthorizationType
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.utils.EtAnimator
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.viewModel.BaseViewModelFactory
import cz.jalmevel.cityguide.viewModel.MpItemsViewModel
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.navigateFromHeretoB
import cz.jalmevel.et_kutils.visible

class MPItemsMapFragment : MapBoxMapFragment(), refresIconDelegate, MpItemsViewModelInterface {

    /**
     * Id of the selected item. It is kept across hard rebuilds of the features, so the same marker
     * comes back selected when the filtered list changes.
     */
    private var selectedFeatureGuid: Long? = null
    var zoomed: Boolean = false
    var fab: FloatingActionButton? = null
    var filterItem: MenuItem? = null
    override var fullControlDisabled: Boolean = false
    /**
     * Created on first use and scoped to this fragment through ViewModelProvider, so configuration
     * changes reuse the same MpItemsViewModel; the factory only runs when no instance exists yet.
     */
    private val mpItemsViewModelLazy: MpItemsViewModel by lazy {
        ViewModelProvider(
            this,
            BaseViewModelFactory { MpItemsViewModel() }
        )
            .get(MpItemsViewModel::class.java)
    }
    /**
     * Drives the refresh icon animation; startAnimation and stopAnimation forward to it for the
     * refresIconDelegate contract.
     */
    val animator = EtAnimator(R.drawable.icon_refresh_anim_2)

    companion object {

        const val SLUGNAME = "SLUGNAME"
        const val TITLE = "TITLE"
        const val ITEMS_URL = "ITEMS_URL"

        // Title and items URL are stored only when non-null, so getString later returns null for
        // them and the toolbar falls back to sectionTitle.
        fun newInstance(
            slugName: String,
            title: String? = null,
            itemsUrl: String? = null
        ): MPItemsMapFragment {

            val f = MPItemsMapFragment()
            val args = Bundle()
            args.putString(SLUGNAME, slugName)
            title?.let {
                args.putString(TITLE, title)
            }
            itemsUrl?.let {
                args.putString(ITEMS_URL, itemsUrl)
            }
            f.arguments = args

            return f
        }
    }


    override fun startAnimation() {
        animator.startRefreshAnimation()
    }

    override fun stopAnimation() {
        animator.stopRefreshAnimation()
    }

    /**
     * Posts the same arguments as onCreate again, so observers of slugname and customUrl in the
     * view model get a new value and can reload.
     */
    fun refreshItemData() {
        arguments?.getString(SLUGNAME)?.let {
            mpItemsViewModel.slugname.postValue(it)
        }

        arguments?.getString(ITEMS_URL)?.let {
            mpItemsViewModel.customUrl.postValue(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

    }

    fun refreshRefreshableData() {
        refreshItemData()
    }

    /**
     * Sets up the toolbar held inside this fragment's layout: the back button calls the activity's
     * back handling, the card holding the toolbar is shown, and the trimmed title or sectionTitle
     * is set on it before it becomes the support action bar.
     */
    override fun prepareNavigation(activity: FragmentActivity) {

        super.prepareNavigation(activity)

        (activity as? MainActivity)?.run {
            showToolbar(
                sectionColor, arguments?.getString(TITLE) ?: sectionTitle,
                true
            )
        }

        (activity as? MainActivity)?.hideToolbar()

        requireView().findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener {
            activity.onBackPressed()
        }
        val toolbarCardView = requireView().findViewById<CardView>(R.id.toolbarCardView)
        visible(toolbarCardView, true)

        requireView().findViewById<Toolbar>(R.id.fragmentToolbar).run {
            title = (arguments?.getString(TITLE) ?: sectionTitle).trim()
        }

        (activity as MainActivity).setSupportActionBar(requireView().findViewById(R.id.fragmentToolbar))

        (activity as MainActivity).handleBottomNavigation(false)

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // postValue is used because these may run before observers exist; LiveData keeps the
        // latest value for them.
        arguments?.getString(SLUGNAME)?.let {
            mpItemsViewModel.slugname.postValue(it)
        }

        arguments?.getString(ITEMS_URL)?.let {
            mpItemsViewModel.customUrl.postValue(it)
        }
        // Fragment-scoped observer: every new filtered list rebuilds the markers and re-fits the
        // camera.
        mpItemsViewModel.filteredItems.observe(this) { logic() }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        super.onCreateOptionsMenu(menu, inflater)

        // The filter entry may be absent from the menu, in which case filterItem stays null and
        // the visibility observer below does nothing.
        filterItem = menu.findItem(R.id.menu_item_filter)?.apply { setOnMenuItemClickListener { showFilterDialog(); true } }

        // Removing earlier observers first keeps repeated menu creation from stacking several
        // observers on the same view lifecycle.
        mpItemsViewModel.basicConf.removeObservers(viewLifecycleOwner)
        mpItemsViewModel.basicConf?.observe(
            viewLifecycleOwner,
            Observer<BasicConf?> {
                (
                    it?.actionsAvailable?.firstOrNull {
                        // The add button is shown only when some available action has type ADD;
                        // addFab itself guards against adding a second button.
                        it?.actionType == MPActionType.ADD
                    } != null
                    ).let {
                        if (it) {
                            addFab(requireContext())
                        }
                    }
            }
        )

        mpItemsViewModel.filterConf.removeObservers(viewLifecycleOwner)
        mpItemsViewModel.filterConf?.observe(
            viewLifecycleOwner,
            Observer<FilterConf?> {
                // The filter entry is visible only once a filter configuration has been loaded.
                filterItem?.isVisible = it != null
            }
        )
    }

    /**
     * After location permission is granted, the user location is enabled and the camera is fitted
     * again.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        enampleMyLocation()
        zoomToBounds()
    }

    /**
     * Hard rebuild of all features from the filtered items, then camera fit, in that order,
     * because zoomToBounds reads the rebuilt featureCollections.
     */
    fun logic() {
        refreshSymbolSources(true)
        zoomToBounds()
    }

    /**
     * On a repeated call the existing map state is restored first: camera fit, hard rebuild and
     * reselection of the feature whose id is in selectedFeatureGuid. The rest configures the map
     * UI and listeners and forces the first style.
     */
    override fun initMapbox(first: Boolean) {

        if (!first) {
            zoomToBounds()
            refreshSymbolSources(true)
            getSelectedFeature()?.let {
                setSelected(it)
            }
        }

        if (context != null && mapBoxMap != null) {

            // getStyle runs its callback once a style is available, so location is enabled only on
            // a loaded style.
            mapBoxMap?.getStyle {
                enampleMyLocation()
            }

            mapBoxMap?.uiSettings?.isRotateGesturesEnabled = false
            mapBoxMap?.uiSettings?.isAttributionEnabled = false
            mapBoxMap?.uiSettings?.isLogoEnabled = false

            // prednačtení bottomInfoWindow
            hideBottomInfoWindow()

            // ošetření změny stavu proužku s bottomInfoWindow
            val bsb =
                BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
            // Hiding the sheet, whether by swipe or by hideBottomInfoWindow, clears the selection,
            // hides the navigation button and re-pushes the features so the enlarged icon shrinks.
            bsb.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // nic
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {

                    // při přechodu na STATE_HIDDEN
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        // deselect vybraného bodu
                        deselectAll()

                        // schovaní tlačítka pro navigaci
                        visible(requireView().findViewById(R.id.navigationButton), false)

                        // refresh zdroju podkladovych dat (tecky)
                        refreshSymbolSources()
                    }
                }
            })

            // ošetření navigačního tlačítka
            requireView().findViewById<FloatingActionButton>(R.id.navigationButton)
                .setOnClickListener(object : View.OnClickListener {
                    // Items without both coordinates are skipped; the double-bang reads below are
                    // reached only after that check.
                    override fun onClick(view: View?) {
                        // navigace k vybranému bodu
                        getSelectedItem()?.let {

                            if (it.location?.latitude == null || it.location?.longitude == null)
                                return

                            navigateFromHeretoB(
                                this@MPItemsMapFragment,
                                requireActivity(),
                                it.location?.latitude!!,
                                it.location?.longitude!!,
                                sectionTitle
                            )
                        }
                    }
                })

            // ošetření tlačítka pro zmenu mapového podkladu
            requireView().findViewById<FloatingActionButton>(R.id.changeMapButton).let {
                // Disabled until a style has finished loading; the style-loaded listener enables
                // it again.
                it.isEnabled = false
                visible(it, true)
                // Cycles through the configured styles. indexOfFirst gives -1 when the current
                // style is not in the list, so (-1 + 1) % size picks the first; with three styles
                // and the current at index 2, (2 + 1) % 3 = 0 wraps back to the start. A URI is
                // preferred, else the prebuilt Style.Builder is used.
                it.setOnClickListener { button ->
                    val styles = c.mapboxStylesToSwitch
                    if (styles.isNotEmpty()) {
                        // Disabled again so a second tap cannot start another style switch before
                        // the current one finishes.
                        button.isEnabled = false
                        val currentUri = mapBoxMap?.style?.uri
                        val index = styles.indexOfFirst { style -> style.uri == currentUri }
                        val next = styles[(index + 1) % styles.size]
                        val nextUri = next.uri
                        if (nextUri != null) {
                            mapBoxMap?.setStyle(Style.Builder().fromUri(nextUri))
                        } else {
                            next.style?.let { style -> mapBoxMap?.setStyle(style) }
                        }
                    }
                }
            }

            requireView().findViewById<MapView>(R.id.mapBoxMapView)
                .addOnDidFailLoadingMapListener {
                    Log.e("MPItemsMapFragment", it)
                }

            // Every style load drops the previous sources and layers, so they are rebuilt here.
            // Sources go first because the layer refers to its source by id, and logic() needs the
            // featureCollections entry created by setupSymbolSources.
            requireView().findViewById<MapView>(R.id.mapBoxMapView)
                .addOnDidFinishLoadingStyleListener {
                    setupSymbolSources()
                    setUpSymbolLayers()
                    setupClickListeners()
                    logic()
                    view?.findViewById<FloatingActionButton>(R.id.changeMapButton)?.isEnabled = true
                }

            // Vynutím defaultní mapový podklad.

            val layer = c.mapboxStylesToSwitch.firstOrNull() ?: EtMapboxStyle.street

            // The first configured style wins, else the street style; a URI is loaded when
            // present, otherwise the style builder.
            val layerUri = layer.uri
            if (layerUri != null) {
                mapBoxMap?.setStyle(Style.Builder().fromUri(layerUri))
            } else {
                layer.style?.let {
                    mapBoxMap?.setStyle(it)
                }
            }
        }
    }

    /**
     * Linear search of the filtered items for the one whose id equals selectedFeatureGuid; null
     * when nothing is selected or the item was filtered out.
     */
    fun getSelectedItem(): MPItem? {
        mpItemsViewModel.filteredItems?.value?.forEach {
            if (selectedFeatureGuid == it.id) {
                return it
            }
        }
        return null
    }

    internal fun setUpSymbolLayers() {
        addSymbolLayer(SYMBOL_BASIC_LAYER)

    }

    /**
     * Feature property names: PROPERTY_GUID holds the item id as a string and drives the icon
     * image name, and PROPERTY_SELECTED drives the icon size.
     */
    private val PROPERTY_SELECTED = "PROPERTY_SELECTED"
    private val PROPERTY_GUID = "PROPERTY_GUID"
    val SYMBOL_BASIC_LAYER = "SYMBOL_BASIC"


    /**
     * Id names derived from the layer name: for SYMBOL_BASIC this gives "SYMBOL_BASIC_SOURCE_ID",
     * "SYMBOL_BASIC_LAYER_ID" and the image prefix "MAP_MARKER_SYMBOL_BASIC_".
     */
    fun getSourceIdForLayer(layerName: String): String {
        return "${layerName}_SOURCE_ID"
    }

    fun getLayerIdForLayer(layerName: String): String {
        return "${layerName}_LAYER_ID"
    }

    fun getMapMarkerPrefixForLayer(layerName: String): String {
        return "MAP_MARKER_${layerName}_"
    }

    /**
     * Adds the symbol layer only when the style does not have it yet. Each feature's icon is the
     * image named prefix + PROPERTY_GUID, e.g. item 42 uses "MAP_MARKER_SYMBOL_BASIC_42", which
     * createBasicFeature registers. The size expression compares PROPERTY_SELECTED as text: "true"
     * gives 1.5, anything else, including a missing flag, gives 1.0. Overlap is allowed so no
     * marker is hidden, and the anchor sits at the icon bottom.
     */
    fun addSymbolLayer(layerName: String) {

        var layer = mapBoxMap?.style?.getLayer(getLayerIdForLayer(layerName))
        if (layer == null) {

            layer = SymbolLayer(getLayerIdForLayer(layerName), getSourceIdForLayer(layerName))

            layer.withProperties(

                // specifikujeme jaky image pouzit podle property PROPERTY_GUID
                PropertyFactory.iconImage(
                    Expression.concat(
                        Expression.literal(getMapMarkerPrefixForLayer(layerName)),
                        Expression.get(PROPERTY_GUID)
                    )
                ),

                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                PropertyFactory.iconSize(
                    Expression.match(
                        Expression.toString(Expression.get(PROPERTY_SELECTED)),
                        Expression.literal(1.0f), Expression.stop(
                        "true",
                        1.5f
                    )
                    )
                )
            )

            mapBoxMap?.style?.addLayer(layer!!)
        }
    }

    /**
     * Every map tap is turned into a screen point and tested against the rendered markers;
     * returning true marks the click as handled.
     */
    fun setupClickListeners() {
        mapBoxMap?.run {
            addOnMapClickListener { point ->
                handleClickIcon(projection.toScreenLocation(point))
                true
            }
        }
    }

    fun setupSymbolSources() {
        addFeatureCollectionToSource(SYMBOL_BASIC_LAYER)
    }

    /**
     * Layer name to the feature collection last pushed to that layer's source; selection flags are
     * changed in place on these features before re-pushing.
     */
    private val featureCollections = HashMap<String, FeatureCollection>()

    /**
     * Resets the stored collection to empty on each call, but adds the source only when the style
     * lacks it.
     */
    fun addFeatureCollectionToSource(layerName: String) {
        val featureCollection = FeatureCollection.fromFeatures(arrayListOf<Feature>())
        featureCollections[layerName] = featureCollection
        val source = GeoJsonSource(getSourceIdForLayer(layerName), featureCollection)
        val sourceOld = mapBoxMap?.style?.getSource(getSourceIdForLayer(layerName))
        if (sourceOld == null) {
            mapBoxMap?.style?.addSource(source)
        }
    }

    /**
     * With hard = true the features are rebuilt from the filtered items, the selected one is
     * flagged and its bottom sheet refreshed, and lastMarker becomes the last item that has both
     * coordinates. Without it, the stored collection with its current selection flags is only
     * pushed again. Nothing is pushed until setupSymbolSources has created the entry.
     */
    internal fun refreshSymbolSources(hard: Boolean = false) {

        val featureCollection = arrayListOf<Feature?>()
        if (hard) {
            mpItemsViewModel.filteredItems?.value?.forEach { item ->
                createBasicFeature(item)?.let {
                    if (selectedFeatureGuid == item.id) {
                        setSelectedForRefreshData(it)
                    }
                    featureCollection.add(it)
                }

                lets(item.location?.longitude, item.location?.latitude) { lng, lat ->
                    lastMarker = LatLng().apply {
                        latitude = lat
                        longitude = lng
                    }
                }
            }
        }

        (mapBoxMap?.style?.getSource(getSourceIdForLayer(SYMBOL_BASIC_LAYER)) as? GeoJsonSource)?.let {

            if (featureCollections[SYMBOL_BASIC_LAYER] != null) {

                // A hard refresh with no filtered items yet keeps the previous collection instead
                // of clearing it.
                if (hard && mpItemsViewModel.filteredItems?.value != null) {
                    featureCollections[SYMBOL_BASIC_LAYER] =
                        FeatureCollection.fromFeatures(featureCollection)
                }
                it.setGeoJson(featureCollections[SYMBOL_BASIC_LAYER])
            }
        }
    }

    /**
     * Flags the rebuilt feature as selected and reloads its detail in the bottom sheet, as the new
     * feature object has no flag yet.
     */
    private fun setSelectedForRefreshData(feature: Feature) {
        feature.addBooleanProperty(PROPERTY_SELECTED, true)
        showBottomInfoWindow(feature)
    }

    /**
     * Returns null unless the lets block runs with both coordinates. The marker image is
     * registered under the prefix plus the item id even when no feature is built, replacing any
     * image of the same name.
     */
    fun createBasicFeature(item: MPItem): Feature? {

        val properties = JsonObject()

        var feature: Feature? = null
        lets(item.location?.longitude, item.location?.latitude) { lng, lat ->
            properties.addProperty(PROPERTY_GUID, item.id.toString())
            feature =
                Feature.fromGeometry(
                    com.mapbox.geojson.Point.fromLngLat(lng, lat),
                    properties
                )
        }

        getBasicMarkerBitmap(item)?.run {
            mapBoxMap?.style?.addImage("${getMapMarkerPrefixForLayer(SYMBOL_BASIC_LAYER)}${item.id}", this)
        }

        return feature
    }

    /**
     * Camera target used when there are no features; starts at the configured default location and
     * is moved by hard refreshes.
     */
    var lastMarker: LatLng = LatLng().apply {
        this.latitude =  c.defaultLocation.lat
        this.longitude = c.defaultLocation.lng
    }

    val cashedMarkers: HashMap<String, Bitmap> = hashMapOf()

    /**
     * Null when the fragment has no activity. The item's RGB color is used when given, otherwise
     * colorPrimary.
     */
    private fun getBasicMarkerBitmap(item: MPItem): Bitmap? {
        return activity?.let {
            MapUtils.getBasicMarkerBitmap(
                it, item, item.iconUrl, item.color?.let {
                    EtColor.fromRgb(it).color
                }
                    ?: appContext.getETColor(R.color.colorPrimary)
            )
        }
    }

    var listLngLatPath: ArrayList<LatLng>? = null

    /**
     * Builds bounds from every point feature. Point coordinates are [longitude, latitude], so
     * LatLng is built from it[1], it[0]. Two or more points fit the bounds with 100 px padding;
     * one point sets zoom 13 and selects it without animation; none centers on lastMarker at zoom
     * 13. The loading indicator is hidden in each branch.
     */
    fun zoomToBounds() {
        val boundsBuilder = LatLngBounds.Builder()
        var lastFeature: Feature? = null
        var count = 0

        featureCollections.entries.forEach {

            it.value?.features()?.forEach { feature ->

                (feature?.geometry() as? com.mapbox.geojson.Point)?.run {

                    this.coordinates()?.let {

                        val latlng = LatLng(it[1], it[0])
                        boundsBuilder.include(latlng)
                        lastFeature = feature
                        count++
                    }
                }

            }
        }

        // The path points are part of the bounds, but they only take effect in the
        // two-or-more-points branch, because count tracks markers only.
        listLngLatPath?.let {
            boundsBuilder.includes(it)
        }

        if (count > 1) {

            mapBoxMap?.moveCamera(

                CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100),

                object : MapboxMap.CancelableCallback {
                    override fun onCancel() {
                        hideLoading()
                    }

                    override fun onFinish() {
                        hideLoading()
                    }
                }
            )
        } else if (count == 1) {
            // The camera is given only a zoom here; setSelected then centers on the feature
            // without animation.
            lastFeature?.let {
                mapBoxMap?.cameraPosition = CameraPosition.Builder().zoom(13.0).build()
                hideLoading()
                setSelected(feature = it, withAnimation = false)
            }
        } else {

            mapBoxMap?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(lastMarker, 13.0),

                object : MapboxMap.CancelableCallback {
                    override fun onCancel() {
                        hideLoading()
                    }

                    override fun onFinish() {
                        hideLoading()
                    }
                }
            )
        }
    }

    /**
     * Returns early while a dialog with the same tag is shown, so repeated taps open only one
     * filter dialog.
     */
    fun showFilterDialog() {

        val ft = childFragmentManager.beginTransaction()
        val shownDialog = childFragmentManager.findFragmentByTag("dialog_mp_filter")
        if (shownDialog != null) {
            return
        }

        val fragment = MPFilterDialogFragment.newInstance()

        val lp = WindowManager.LayoutParams()
        // Width and height are copied and set only when the dialog already has a window; the
        // factor 0.6 gives, for example, 648 px on a 1080 px wide screen.
        fragment.dialog?.window?.run {
            lp.copyFrom(this.attributes)
            lp.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        fragment.dialog?.window?.attributes = lp
        fragment.isCancelable = false

        fragment.show(ft, "dialog_mp_filter")
    }

    /**
     * Order matters: deselectAll clears the old flag and id, the detail is shown, selectFeature
     * sets the new flag and id, the camera moves, and a soft refresh pushes the flags so the icon
     * size changes.
     */
    private fun setSelected(feature: Feature, withAnimation: Boolean = true) {

        deselectAll()
        showBottomInfoWindow(feature)
        selectFeature(feature)

        if (withAnimation)
            animateCameraToSelection(feature, mapBoxMap?.cameraPosition?.zoom)
        else
            setCameraPosition(convertToLatLng(feature), mapBoxMap?.cameraPosition?.zoom)

        refreshSymbolSources()
    }

    /**
     * Matches features by their PROPERTY_GUID element and copies the matching id into
     * selectedFeatureGuid as a Long.
     */
    private fun selectFeature(feature: Feature) {

        featureCollections.entries.forEach { el ->
            el.value.features()?.forEach {
                if (it.getProperty(PROPERTY_GUID) == feature.getProperty(PROPERTY_GUID)) {
                    it.properties()?.addProperty(PROPERTY_SELECTED, true)
                    selectedFeatureGuid = it.getNumberProperty(PROPERTY_GUID).toLong()
                }
            }
        }
    }

    /**
     * Writes false on every feature rather than removing the flag, so the size expression still
     * sees a value.
     */
    private fun deselectAll() {
        selectedFeatureGuid = null
        featureCollections.entries.forEach {
            it.value?.features()?.forEach {
                it.properties()?.addProperty(PROPERTY_SELECTED, false)
            }
        }
    }

    /**
     * Finds the stored feature whose id equals selectedFeatureGuid; null when nothing is selected.
     */
    fun getSelectedFeature(): Feature? {
        featureCollections.values.forEach {
            it?.features()?.forEach {
                if (selectedFeatureGuid == it.getNumberProperty(PROPERTY_GUID).toLong()) {
                    return it
                }
            }
        }

        return null
    }

    /**
     * Queries each layer at the tapped point and selects the first rendered feature found. A tap
     * on empty map clears the selection, hides the sheet and pushes the cleared flags.
     */
    internal fun handleClickIcon(screenPoint: PointF) {
        var found = false
        featureCollections.entries.forEach {
            val features = mapBoxMap?.queryRenderedFeatures(screenPoint, getLayerIdForLayer(it.key))
            if (features?.isNotEmpty() == true) {
                found = true
                val first = features.first()
                setSelected(first)
            }
        }
        if (!found) {
            deselectAll()
            hideBottomInfoWindow()
            refreshSymbolSources()
        }
    }

    /**
     * Looks up the item by the feature's PROPERTY_GUID. When it is found, the sheet is sized to
     * the map height minus 90 dp (a 1000 px map at density 2 gives 820 px), opened collapsed if it
     * was hidden, and its detail fragment replaces the previous one on the back stack. An unknown
     * id hides the sheet and removes the child fragments.
     */
    fun showBottomInfoWindow(feature: Feature) {
        val itemId = feature.getNumberProperty(PROPERTY_GUID)?.toLong()
        var detailFragment: Fragment? = mpItemsViewModel.filteredItems?.value?.firstOrNull {
            it.id == itemId
        }?.let {
            MpItemDetailFragment.newInstance(
                it,
                mpItemsViewModel.basicConf?.value,
                mpItemsViewModel.filterConf?.value,
                false
            )
        }
        if (detailFragment != null) {

            visible(requireView().findViewById(R.id.bottomSheetFrameLayout), true)
            visible(requireView().findViewById(R.id.navigationButton), true)

            val newParams = requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout).layoutParams
            newParams.height =
                requireView().findViewById<MapView>(R.id.mapBoxMapView).height - getDp(
                    90
                )
            requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout)
                .setLayoutParams(newParams)
            val bsb =
                BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
            if (bsb.state == BottomSheetBehavior.STATE_HIDDEN) {
                bsb.state = BottomSheetBehavior.STATE_COLLAPSED
            }

            // vložím fragment s detailem
            childFragmentManager.beginTransaction().replace(R.id.infoWindowFrameLayout, detailFragment)
                .addToBackStack(null).commit()
        } else {

            visible(requireView().findViewById(R.id.bottomSheetFrameLayout), false)
            visible(requireView().findViewById(R.id.navigationButton), false)

            removeFragmentsFromBottomInfoWindow()
        }
    }

    /**
     * Setting STATE_HIDDEN also triggers the bottom sheet callback, once it is registered, which
     * clears the selection.
     */
    fun hideBottomInfoWindow() {

        removeFragmentsFromBottomInfoWindow()
        visible(requireView().findViewById(R.id.navigationButton), false)
        BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottomSheetFrameLayout))
            .let { it.state = BottomSheetBehavior.STATE_HIDDEN }
    }

    /**
     * Removes every child fragment, one transaction each; that includes any filter dialog shown
     * through childFragmentManager.
     */
    fun removeFragmentsFromBottomInfoWindow() {

        childFragmentManager.fragments.forEach {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * A stored button whose parent is not the current container, for example after the view was
     * recreated, is dropped so a new one is inflated. Adding it without parameters gives it the
     * container's default layout params, which are then set to bottom-right with 16 dp margins.
     */
    fun addFab(context: Context) {

        if (fab?.parent != requireView().findViewById<CoordinatorLayout>(R.id.frameLayout)) {
            fab = null
        }

        if (fab == null) {

            fab = (
                LayoutInflater.from(context).inflate(
                    R.layout.layout_fab_add,
                    null
                ) as? FloatingActionButton
                )?.also {

                    requireView().findViewById<CoordinatorLayout>(R.id.frameLayout)?.addView(it)

                    val params = it.layoutParams as? CoordinatorLayout.LayoutParams
                    params?.run {
                        gravity = Gravity.BOTTOM or Gravity.RIGHT
                        bottomMargin = getDp(16)
                        rightMargin = DisplayUtils.dpToPx(16f).toInt()
                        leftMargin = DisplayUtils.dpToPx(16f).toInt()
                        width = FrameLayout.LayoutParams.WRAP_CONTENT
                        height = FrameLayout.LayoutParams.WRAP_CONTENT
                    }
                    it.layoutParams = params
                }

            fab?.setOnClickListener {

                // The authorization type of the ADD action decides whether login is required
                // before createItem runs.
                val authorizationType =
                    mpItemsViewModel.basicConf.value?.actionsAvailable?.firstOrNull {
                        it?.actionType == MPActionType.ADD
                    }?.authorizationType

                if (authorizationType == MPAuthorizationType.LOGIN_REQUIRED) {

                    FirebaseAuthUtils.showLoginOrDoFunc(
                        context, { createItem() },
                        navigator
                    )
                } else {

                    createItem()
                }

                fab?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Navigates only once a filter configuration is loaded; missing slug or title arguments become
     * empty strings.
     */
    fun createItem() {
        mpItemsViewModel.filterConf.value?.let { filterConf ->
            this.navigator?.navigate(
                MpItemCreateFragment.newInstance(
                    filterConf,
                    arguments?.getString(SLUGNAME).orEmpty(),
                    arguments?.getString(TITLE).orEmpty(),
                    mpItemsViewModel.basicConf.value
                )
            )
        }
    }

    override val mpItemsViewModel: MpItemsViewModel
        get() = mpItemsViewModelLazy

    /**
     * Clears the info window container while the view still exists, before the base class tears
     * the view down.
     */
    override fun onDestroyView() {

        requireView().findViewById<FrameLayout>(R.id.infoWindowFrameLayout).removeAllViews()

        super.onDestroyView()
    }
}
