/*
 * Shows one item's detail screen as a scrolling list of widgets built from the item's fields and
 * typed attributes. newInstance packs the item or its guid, the colour and flags into the fragment
 * arguments. onActivityCreated reads the colour back. showData decides whether to render the
 * passed item directly or to wait on the view model, and logic assembles every widget into one
 * list and hands it to the adapter. Clicks go to action factories such as calendarAction, contact
 * actions and payment actions, which receive the list, the fragment, the item, the header image
 * and the POIs. The options menu adds share, favourite and, for the item's creator, delete and
 * edit entries.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.SlideWidget.SliderItem
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.spaceAfterChar
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

import java.util.ArrayList

import kotlin.collections.arrayListOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import timber.log.Timber

/**
 * Open class: subclasses may override logic and the single-item showMap, and the rest of the
 * screen is routed through them.
 */
open class DetailFragment: BaseDynamicWidgetFragmentV2(false) {

    /**
     * Favourite toolbar entry, kept after onCreateOptionsMenu so its icon can be set after
     * creation. It stays null when favourites are off, the fragment has no arguments, or a heart
     * drawable cannot be built.
     */
    var favItem: MenuItem? = null

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.run {
            // Applies the section colour and section title to the toolbar; the action bar title is
            // then overwritten with the generic detail label.
            showToolbar(sectionColor, sectionTitle, true)
        }
        (activity as MainActivity).run {
            supportActionBar?.title = appContext.getString(R.string.detail)
            handleBottomNavigation(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // A stored SHARABLE argument wins. When that key is absent, or there are no arguments at
        // all, c.shareEnabled decides whether the share entry appears.
        if (arguments?.getBoolean(SHARABLE, c.shareEnabled) ?: c.shareEnabled) {
            createMenuItem(
                title = appContext.getString(R.string.share),
                icon = Icon(url = "assets://share", tint = appContext.getETColor(R.color.toolbarMenuItemTint)).drawable,
                onAction = {
                    share()
                }
            )
        }
        if (c.showFavorite) {
            // The let only checks that arguments exist, because getLong returns 0 when ITEM_GUID
            // is absent rather than null.
            arguments?.getLong(ITEM_GUID)?.let { itemGuid ->
                val iconFavEmpty = etDrawable(this, R.drawable.icon_srdce_00, tintColor = etColor(this, R.color.toolbarMenuItemTint)) ?: return
                val iconFavFull = etDrawable(this, R.drawable.icon_srdce_thoseg, tintColor = etColor(this, R.color.toolbarMenuItemTint)) ?: return
                // The content description reflects the current state: remove when the guid is
                // already among the favourite items, add otherwise.
                val contentDesc = if (CityguidePrefs.getFavoriteItems().contains(itemGuid)) R.string.access_favourites_remove else R.string.access_favourites_add

                // favouriteAction receives both icons and the fragment. The entry is created with
                // the empty icon and then corrected just below.
                favItem = createMenuItem(
                    title = appContext.getString(R.string.favourite),
                    icon = iconFavEmpty,
                    contentDescription = getString(contentDesc),
                    onAction = favouriteAction(itemGuid, iconFavEmpty, iconFavFull, this)
                )

                // Favourites are read again to pick the icon actually shown: full for a stored
                // guid, empty otherwise.
                val isFav = CityguidePrefs.getFavoriteItems().contains(itemGuid)
                favItem?.setIcon(if (isFav) iconFavFull else iconFavEmpty)
            }
        }

        (arguments?.getSerializable(ITEM_FULL) as? ItemFull)?.let { itemFull ->
            itemFull.originaEditorItem?.let { originaEditorItem ->
                itemFull.parentSectionBrief?.let { parentSectionBrief ->
                    if (originaEditorItem.creator == OneSignalUtils.getId()) {
                        // Delete and edit entries need a passed ItemFull that carries both an
                        // editor item and a parent section brief, and whose editor item creator
                        // equals OneSignalUtils.getId().
                        val iconDelete = etDrawable(this, R.drawable.ic_delete, tintColor = etColor(this, R.color.toolbarMenuItemTint)) ?: return
                        createMenuItem(title = "Smazat", icon = iconDelete, onAction = deleteAction(originaEditorItem, this))

                        val iconEdit = etDrawable(this, R.drawable.ic_edit_black, tintColor = etColor(this, R.color.toolbarMenuItemTint)) ?: return
                        // editAction also receives the parent section brief, while deleteAction
                        // gets only the editor item.
                        createMenuItem(title = "Editovat", icon = iconEdit, onAction = editAction(originaEditorItem, parentSectionBrief, this))
                    }
                }
            }
        }

    }

    /**
     * Sharing goes through viewModel.itemEager, with shareObserver bound to this fragment's
     * lifecycle. When offline, the user only gets a no-internet toast.
     */
    fun share() {
        if (NetworkUtils.isOnline()) {
            viewModel.itemEager.observe(this, shareObserver(this))
        } else {
            Toast.makeText(
                appContext,
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Copies the section colour from the arguments into sectionColor. getInt yields 0 when
     * SECTION_COLOR is missing, though newInstance always stores it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        arguments?.apply {
            val color = getInt(SECTION_COLOR)
            sectionColor = color
            if (c.computeStatusBarColorDetail) {
                // A darker status bar colour is derived only when c.computeStatusBarColorDetail is
                // set; otherwise sectionColorDark keeps its current value.
                sectionColorDark = ColorsUtils.darken(color, 12)
            }
        }

        // super runs after the colours are assigned, so anything the base class does in this
        // callback already sees them.
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        // SRC_IN keeps the spinner drawable's shape and replaces its colour with the section
        // colour.
        progressBar.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
        // Loading stays visible until logic calls w.hideLoading after filling the adapter.
        w.showLoading()
    }

    /**
     * Builds the whole screen from scratch into a new MyDynamicWidgetListModel and replaces the
     * adapter data at the end. Because of this it can run repeatedly, as it does from the POI
     * observer in showData. Sections are appended in a fixed order: header image, title, parking
     * bar, dates, map or place, call-to-action buttons, route, body text, events, office hours,
     * thumbnail strip, web link, POIs, promo codes, attachments, contacts, business cards,
     * comments, ratings and payments.
     */
    internal open fun logic(item: ItemFull, poiItems: List<ItemFull>? = null) {

        val dynamicWidgetList = MyDynamicWidgetListModel()

        // Slider images feed both the header image and the gallery. photos collects, in order,
        // every image that has a url or a local path.
        val sliderImages = extractAttrs(item, AttributeType.SLIDER_IMAGE)
        val photos = arrayListOf<PhotoPagerFragment.Photo>()
        var imageUrl: Triple<Long, String, String?>? = null
        for (sliderImage in sliderImages) {

            // An image is usable when it has a non-blank url or a non-blank path value. Entries
            // with neither are skipped entirely and never reach the gallery.
            val hasPath = sliderImage.path?.value?.isNotBlank() == true
            if (sliderImage.url.isNullOrBlank() && !hasPath) continue

            var fullImage: String? = null
            // A local path is resolved through PreparatorUtils.getLocalFilePath and kept as a Uri
            // string. When that lookup yields null, the image falls back to its url.
            if (hasPath) {
                fullImage = PreparatorUtils.getLocalFilePath(sliderImage.path!!.value)
                    ?.let { filePath ->
                        Uri.parse(filePath)
                    }?.toString()
            }

            // The first usable image becomes the header image
            if (imageUrl == null) {
                // The triple holds three parts. The first is the attribute guid, used to open the
                // gallery on this photo. The second is the image source, with the local file
                // preferred over the url. The third is the attribute value, which selects the
                // scale type below.
                if (fullImage != null || sliderImage.url != null) {
                    imageUrl = Triple(sliderImage.guid, fullImage ?: sliderImage.url ?: "", sliderImage.value)
                }
            }

            // Each photo gets either a local path or a url, never both, following the same
            // preference as the header.
            photos.add(PhotoPagerFragment.Photo().apply {
                this.id = sliderImage.guid
                if (fullImage != null) path = fullImage else url = sliderImage.url
            })
        }

        imageUrl?.let {
            // Only the exact value centerInside keeps the whole image visible; any other value,
            // null included, crops the image to fill.
            val scaleType = when(it.third) {
                "centerInside" -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER_CROP
            }

            val detailImage = W.detailImageWidget(it.second, scaleType)
            // Tapping the header opens the gallery on the header photo's guid.
            detailImage.setOnClickListener(getOpenGalleryClickListener(photos, it.first))
            detailImage.setAccessibilityClickText(getString(R.string.access_show_gallery))
            dynamicWidgetList.add(detailImage)
        }

        val headerTitleWidget = TextWidget().apply {
            // A missing title falls back to the generic detail label, and the widget is flagged as
            // a heading for accessibility.
            text = item.title ?: appContext.getString(R.string.detail)
            textSizePx = appContext.resources.getDimension(R.dimen.text_biggest)
            accessibilityIsHeader = true
        }
        dynamicWidgetList.add(headerTitleWidget)

        (item.attributes.find { it.type == AttributeType.PARKING_FREE_SPOTS.value })?.let  { attr ->
            val parkingNumberPair = attr.value?.split("/")
            // The value is read as free/total. For 12/40 the split gives two parts, so the bar
            // shows value 12 of max 40. Text with no slash or with several slashes adds no bar,
            // and a non-numeric part becomes null through toIntOrNull.
            if (parkingNumberPair?.size == 2) {
                val parkingProgressBarWidget = ParkingProgressBarWidget().apply {
                    max = parkingNumberPair[1]?.trim()?.toIntOrNull()
                    value = parkingNumberPair[0]?.trim()?.toIntOrNull()
                    paddingLeftPx = getDp(32)
                    paddingRightPx = getDp(32)
                }

                dynamicWidgetList.add(parkingProgressBarWidget)
            }
        }

        // map is used only for its side effect. Each date becomes its own button, labelled by
        // CityguideDateUtils.getFormattedDate and wired to calendarAction for that date.
        item.dates.map {
            val dateCalendar = W.basicButtonWidget().apply {
                iconUrl = "assets://time"
                tintColor = sectionColor
                title = CityguideDateUtils.getFormattedDate(it)
                this.textColor = EtColorRes(R.color.gray_darker)
                this.accessibilityClickText = getString(R.string.access_save_calendar)
            }

            dateCalendar.setOnClickListener(calendarAction(it, dynamicWidgetList, this, item, imageUrl, poiItems))

            dynamicWidgetList.add(dateCalendar)
        }

        // Only the first GPX attribute is used; any further ones are ignored.
        val gpx = extractAttrs(item, AttributeType.GPX).let { potentialGpx ->
            if (potentialGpx.isEmpty()) {
                null
            } else {
                potentialGpx.first()
            }
        }

        // isGPX tells mapButtonAction whether the item has a non-blank route file path.
        val isGPX = gpx?.path?.value?.isNotBlank() == true

        // The location section is left out when the detail was opened with FROM_MAP set.
        if (!(arguments != null && requireArguments().getBoolean(FROM_MAP))) {
            // Builds a plain place button without an arrow. It is only invoked below after
            // item.place has been checked as non-blank.
            val showMapItemFn = {
                W.basicButtonWidget().apply {
                    this.iconUrl = "assets://poi"
                    this.tintColor = sectionColor
                    this.textColor = EtColorRes(R.color.gray_darker)
                    this.title = item.place!!.trim()
                    this.hideArrow = true
                }
            }

            // The elvis fallback runs only when lets returns null. A non-blank place text then
            // gets the place button, while a blank or null place adds nothing.
            lets(item.longitude, item.latitude, mapButtonAction(dynamicWidgetList, isGPX, this, item, imageUrl, poiItems)) ?: item.place?.let {
                if (it.isNotBlank()) {
                    val showMapButton = showMapItemFn()
                    dynamicWidgetList.add(showMapButton)
                }
            }
        }

        // All ACTION_BUTTON attributes are placed before all BOOKING attributes, so action buttons
        // are listed first whatever their order on the item.
        val ctaArray = mutableListOf<Attribute>().also { list ->
            list.addAll(extractAttrs(item, AttributeType.ACTION_BUTTON))
            list.addAll(extractAttrs(item, AttributeType.BOOKING))
        }
        for ((index, itemBuy) in ctaArray.withIndex()) {
            // An action button needs a url and an attached activity. Its label is its text, or the
            // url when no text is set.
            if (itemBuy.type == AttributeType.ACTION_BUTTON.value && itemBuy.url != null) {
                activity?.let {
                    dynamicWidgetList.add(
                        getRoundedCTA(
                            itemBuy.text ?: itemBuy.url!!,
                            buyAction(it, itemBuy.url!!, itemBuy, dynamicWidgetList, this, item, imageUrl, poiItems)
                        )
                    )
                }
            }
            // Every BOOKING attribute adds its own book button, and all of them are wired to the
            // same bookingAction.
            if (itemBuy.type == AttributeType.BOOKING.value) {
                dynamicWidgetList.add(
                    getRoundedCTA(
                        appContext.getString(R.string.book),
                        bookingAction(dynamicWidgetList, this, item, imageUrl, poiItems)
                    )
                )
            }
        }

        // The route button is added when the first GPX attribute has a path, and routeMapAction
        // receives that path.
        if (gpx?.path != null) {
            dynamicWidgetList.add(
                getRoundedCTA(
                    appContext.getString(R.string.show_on_map),
                    routeMapAction(gpx.path!!, dynamicWidgetList, this, item, imageUrl, poiItems)
                )
            )
        }

        // Body text comes from the first available source: block JSON first, then HTML converted
        // by HTMLParser into the same block format, then plain text. Only one of them is ever
        // rendered.
        if (item.textBlocks.isNullOrBlank().not()) {
            dynamicWidgetList.addAll(BlockRenderer.getWidgetsFromJson(item.textBlocks!!))
        } else {

            if (item.textHtml.isNullOrBlank().not()) {
                val htmlParser = HTMLParser()
                val textBlocks = htmlParser.parseToString(item.textHtml!!)
                dynamicWidgetList.addAll(BlockRenderer.getWidgetsFromJson(textBlocks))
            } else {
                if (item.text.isNullOrBlank().not()) {
                    // Plain text shows its links and the in-app tab toolbar in the section colour,
                    // and linkAction handles taps on links.
                    val descriptionText = TextWidgetWithChromeTab().apply {
                        text = item.text ?: appContext.getString(R.string.text)
                        linkColor = sectionColor
                        textSizePx = DisplayUtils.spToPx(14F)
                        toolbarColor = sectionColor
                        linespacingMultiplier = 1.5f
                    }

                    descriptionText.onLinkClick = linkAction(descriptionText)

                    dynamicWidgetList.add(descriptionText)
                }
            }
        }

        val itemEvents = extractAttrs(item, AttributeType.ITEM_EVENTS)
        // sameLocationEventsAction runs as a coroutine on the IO dispatcher while runBlocking
        // holds the calling thread. logic therefore continues only after that block finishes.
        if (itemEvents.firstOrNull() != null) {
            runBlocking(Dispatchers.IO, sameLocationEventsAction(null, dynamicWidgetList, this, item, imageUrl, poiItems))
        }

        // Office hours appear only for a non-empty time string, under their own separator and
        // header.
        item.time?.takeIf { it.isNotEmpty() }?.let { time ->
            dynamicWidgetList.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetList.add(W.detailHeaderWidget(appContext.getString(R.string.office_hours)))
            val timeTextView = TextWidgetWithChromeTab().apply {
                text = time
                linkColor = sectionColor
                linespacingMultiplier = 1.5f
            }
            dynamicWidgetList.add(timeTextView)
        }

        // Remaining slider images are shown as a thumbnail strip
        val sliderItems = arrayListOf<SliderItem>()
        // The strip starts at the second slider attribute, so with one or no slider images it
        // stays empty and no strip is added. Each thumbnail opens the gallery on its own guid.
        for (i in 1 until sliderImages.size) {
            sliderItems.add(SliderItem(
                overlayTitle = "",
                overlaySubtitle = "",
                accessibilityContentDescription = null,
                iconUrl = sliderImages[i].url,
                cdnPath = sliderImages[i].path?.value,
                onClick = getOpenGalleryClickListener(photos, sliderImages[i].guid)
            ))
        }

        if (sliderItems.isNotEmpty()) {
            // The strip is 100 dp high with 10 dp corners and uses the default right padding as
            // the gap between images.
            val slideWidget = W.slideWidget(sliderItems).apply {
                this.paddingTopPx = Defaults.paddingTop
                this.paddingBottomPx = Defaults.paddingBottom
                this.heightPx = getDp(100)
                this.cornerRadiusPx = getDp(10f)
                this.spaceBetwenImagesPx = Defaults.paddingRight
            }
            dynamicWidgetList.add(slideWidget)
        }

        val itemStringURL = item.url
        if (itemStringURL != null) {
            if (itemStringURL.isNotBlank() && itemStringURL.startsWith("piseckem://").not()) {
                val itemWeb = W.basicButtonWidget().apply {
                    this.textColorInt = this@DetailFragment.sectionColor
                    this.typeFace = Typeface.BOLD
                    this.tintColor = this@DetailFragment.sectionColor
                    this.iconUrl = "assets://globe"
                    this.iconSize = getDp(32)
                    this.iconRightMargin = getDp(8)
                    this.title = appContext.getString(R.string.show_online_detail)
                }

                // The click handler and accessibility text are set only while an activity is
                // attached; the button itself is added either way.
                activity?.let {
                    itemWeb.setOnClickListener(itemWebAction(
                        activity = it,
                        basicButtonWidget = itemWeb,
                        itemStringURL = itemStringURL,
                        dynamicWidgetList = dynamicWidgetList,
                        fragment = this,
                        item = item,
                        imageUrl = imageUrl,
                        poiItems = poiItems
                    ))
                    itemWeb.setAccessibilityClickText(getString(R.string.access_show_online))
                }

                dynamicWidgetList.add(itemWeb)
            }
        }

        // Collects attributes of the four contact types. containsContacts also counts
        // item.contacts entries with a non-empty value, and it decides whether the contact header
        // is shown further down.
        val contactAttributes = extractAttrs(item, AttributeType.CONTACT_EMAIL,
            AttributeType.CONTACT_PHONE, AttributeType.CONTACT_WEB,
            AttributeType.CONTACT_DATOVA_SCHRANKA)
        val containsContacts = item.contacts.filter { it.value?.isNotEmpty() == true }.isNotEmpty() || contactAttributes.isNotEmpty()

        // POIs arrive only through showData's itemPois observer. Each row shows the POI thumbnail
        // path when present, otherwise an Icon built from the POI icon url in the section colour.
        if (poiItems?.isNotEmpty() == true) {
            dynamicWidgetList.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetList.add(W.detailHeaderWidget(R.string.detail_header_pois))
            for (poi in poiItems) {

                val listItemWidgetPoi = ListItemWidgetPoi().apply {
                    this.paddingRightPx = getDp(8)
                    this.paddingLeftPx = getDp(8)
                    this.paddingTopPx = getDp(8)
                    this.paddingBottomPx = getDp(8)
                    this.titleText = poi.title ?: appContext.getString(R.string.poi)
                    if (poi.thumbnailPath != null) {
                        this.iconUrl = poi.thumbnailPath!!.value
                    } else {
                        this.icon = Icon(poi.iconUrl, sectionColor)
                    }

                    this.iconTintColor = sectionColor
                }
                listItemWidgetPoi.setOnClickListener(poiAction(poi, dynamicWidgetList, this, item, imageUrl, poiItems))
                listItemWidgetPoi.setAccessibilityClickText(getString(R.string.access_show_poi_detail))
                dynamicWidgetList.add(listItemWidgetPoi)
            }
        }

        val promoCodesArray = extractAttrs(item, AttributeType.PROMO_CODE)
        // The promo header is added as soon as any promo code attribute exists, while attributes
        // without a value add no button.
        if (promoCodesArray.isNotEmpty()) {
            dynamicWidgetList.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetList.add(W.detailHeaderWidget(R.string.detail_header_promo))
            for (promoCodeItem in promoCodesArray) {
                val promoCode = promoCodeItem.value
                if (promoCode != null) {
                    val promoCodeButtonWidget = W.basicButtonWidget()
                    promoCodeButtonWidget.textColor = EtColorRes(R.color.gray_darker)
                    promoCodeButtonWidget.title = promoCode
                    promoCodeButtonWidget.tintColor = sectionColor
                    promoCodeButtonWidget.iconUrl = "assets://spoon"
                    promoCodeButtonWidget.setOnClickListener(promoCodeAction(promoCode, dynamicWidgetList, this, item, imageUrl, poiItems))
                    promoCodeButtonWidget.setAccessibilityClickText(getString(R.string.access_show_promo))
                    dynamicWidgetList.add(promoCodeButtonWidget)
                }
            }
        }

        // ifEmpty turns an empty result into null, so the attachments header appears only when at
        // least one attachment exists.
        val attachmentsData = extractAttrs(item, AttributeType.ATTACHMENT_PDF,
            AttributeType.ONLINE_IMAGE, AttributeType.FILE_ONLINE).ifEmpty { null }

        if (attachmentsData != null) {
            dynamicWidgetList.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetList.add(W.detailHeaderWidget(R.string.detail_header_attachments))
            for ((attachmentsIndex, attachmentsItem) in attachmentsData.withIndex()) {
                // Untitled attachments are numbered from one by position; for example, the third
                // attachment without text gets attachment_number_INT_ARG with 3.
                val title = attachmentsItem.text.notBlank() ?: appContext.getString(R.string.attachment_number_INT_ARG, attachmentsIndex + 1)
                // PDFs go through pdfAction; every other attachment type goes through
                // attachmentAction.
                if (attachmentsItem.type != AttributeType.ATTACHMENT_PDF.value) {
                    dynamicWidgetList.add(W.detailButtonWidget(
                        title = title,
                        iconUrl = "assets://spoon",
                        color = sectionColor,
                        onClick = attachmentAction(attachmentsItem, attachmentsData, dynamicWidgetList, this, item, imageUrl, poiItems)
                    ))
                } else {
                    dynamicWidgetList.add(W.detailButtonWidget(
                        title = title,
                        iconUrl = "assets://web",
                        color = sectionColor,
                        onClick = pdfAction(attachmentsItem)
                    ))
                }
            }
        }

        // A single header covers both contact loops below.
        if (containsContacts) {
            dynamicWidgetList.add(W.separatorWidget())
            dynamicWidgetList.add(W.detailHeaderWidget(appContext.getString(R.string.contact_information)))
        }

        for (i in contactAttributes) {

            // A contact is skipped while no activity is attached, or when its value is null or
            // blank.
            if (activity == null) continue
            if (i.value == null || i.value?.isBlank() != false) continue

            // Spoken prefix: a non-blank text that differs from the value is read first, followed
            // by a period. For example, text Reception with value 123 yields "Reception. " ahead
            // of the type-specific description. Otherwise there is no prefix.
            val accessContentDescription = if (i.text != null && i.text?.isBlank() == false && i.text != i.value) {
                "${i.text}. "
            } else {
                ""
            }

            // Each contact type maps to an icon, a click action, a content description and a click
            // text. Phone and data-box values pass through spaceAfterChar before insertion, and
            // any other type throws UnsupportedOperationException.
            val contactButton =
                when(i.type) {
                    AttributeType.CONTACT_PHONE.value -> ContactButton(
                        "assets://phone",
                        attributePhoneAction(i, dynamicWidgetList, this, item, imageUrl, poiItems),
                        accessContentDescription = accessContentDescription + getString(R.string.access_phone_text, spaceAfterChar(i.value)),
                        accessClickTextRes = R.string.access_phone_click
                    )
                    AttributeType.CONTACT_EMAIL.value -> ContactButton(
                        "assets://email",
                        attributeEmailAction(i, dynamicWidgetList, this, item, imageUrl, poiItems),
                        accessContentDescription = accessContentDescription + getString(R.string.access_email_text, i.value),
                        accessClickTextRes = R.string.access_email_click
                    )
                    AttributeType.CONTACT_WEB.value -> ContactButton(
                        "assets://spoon",
                        attributeWebAction(i, dynamicWidgetList, this, item, imageUrl, poiItems),
                        accessContentDescription = accessContentDescription + getString(R.string.access_www_text, i.value),
                        accessClickTextRes = R.string.access_www_click
                    )
                    AttributeType.CONTACT_DATOVA_SCHRANKA.value -> ContactButton(
                        "assets://email",
                        attributeShareAction(i, dynamicWidgetList, this, item, imageUrl, poiItems),
                        accessContentDescription = accessContentDescription + getString(R.string.access_datova_zprava_text, spaceAfterChar(i.value)),
                        accessClickTextRes = R.string.access_datova_zprava_click
                    )
                    else -> throw UnsupportedOperationException()
                }


            val callButton = W.basicButtonWidget().apply {
                this.textColor = EtColorRes(R.color.gray_darker)
                // The visible title is the attribute text when non-blank, otherwise the value.
                this.title = if (i.text != null && i.text?.isBlank() == false) i.text!! else i.value!!
                this.tintColor = sectionColor
                this.iconUrl = contactButton.iconUrl
            }
            callButton.setOnClickListener(contactButton.click)
            callButton.setAccessibilityContentDescription(contactButton.accessContentDescription)
            callButton.setAccessibilityClickText(getString(contactButton.accessClickTextRes))
            dynamicWidgetList.add(callButton)
        }

        // item.contacts follow the same rules as the attribute contacts but use numeric types: 1
        // is phone, 2 is email and 3 is web. Any other number throws.
        for (contact in item.contacts) {

            if (activity == null) continue
            if (contact.value == null || contact.value?.isBlank() != false) continue

            val accessContentDescription = if (contact.title != null && contact.title?.isBlank() == false && contact.title != contact.value) {
                "${contact.title}. "
            } else {
                ""
            }

            val contactButton =
                when(contact.type) {
                    1 -> ContactButton(
                        "assets://phone",
                        contactPhoneAction(contact, dynamicWidgetList, this, item, imageUrl, poiItems),
                        accessContentDescription = accessContentDescription + getString(R.string.access_phone_text, spaceAfterChar(contact.value)),
                        accessClickTextRes = R.string.access_phone_click
                    )
                    2 -> ContactButton(
                        "assets://email",
                        contactEmailAction(contact, dynamicWidgetList, this, item, imageUrl, poiItems),
                        accessContentDescription = accessContentDescription + getString(R.string.access_email_text, contact.value),
                        accessClickTextRes = R.string.access_email_click
                    )
                    3 -> ContactButton(
                        "assets://spoon",
                        contactWebAction(contact, dynamicWidgetList, this, item, imageUrl, poiItems),
                        accessContentDescription = accessContentDescription + getString(R.string.access_www_text, contact.value),
                        accessClickTextRes = R.string.access_www_click
                    )
                    else -> throw UnsupportedOperationException()
                }

            val callButton = W.basicButtonWidget().apply {
                this.textColor = EtColorRes(R.color.gray_darker)
                this.title = if (contact.title != null && contact.title?.isBlank() == false) contact.title!! else contact.value!!
                this.tintColor = sectionColor
                this.iconUrl = contactButton.iconUrl
            }
            callButton.setOnClickListener(contactButton.click)
            callButton.setAccessibilityContentDescription(contactButton.accessContentDescription)
            callButton.setAccessibilityClickText(getString(contactButton.accessClickTextRes))
            dynamicWidgetList.add(callButton)
        }

        val businessCardsArray = extractAttrs(item, AttributeType.BUSINESS_CARD).ifEmpty { null }

        if (businessCardsArray != null) {
            dynamicWidgetList.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetList.add(W.detailHeaderWidget(R.string.detail_header_contacts))
            // Business cards are ordered by attributeComparator. Each card's position in the
            // sorted list becomes its guid, so the first card gets 0.
            val sortedBC = businessCardsArray.sortedWith(attributeComparator())
            for ((index, bcItem) in sortedBC.withIndex()) {
                if (bcItem.value != null) {
                    val businessCardWidget = W.businessCardWidget(text = bcItem.value!!, guid = index.toLong())
                    // businessCardWidget may return null, and such cards are left out.
                    if (businessCardWidget != null) {
                        dynamicWidgetList.add(businessCardWidget)
                    }
                }
            }
        }
        val commentsArray = extractAttrs(item, AttributeType.DEFECT_COMMENT).ifEmpty { null }
        if (commentsArray != null) {
            dynamicWidgetList.add(W.detailHeaderSeparatorWidget())
            dynamicWidgetList.add(W.detailHeaderWidget(appContext.getString(R.string.comments)))
            for (comments in commentsArray) {
                // A comment is shown only when it has both a value and a text.
                if (comments.value != null && comments.text != null) {
                    dynamicWidgetList.add(W.detailCommentWidget(comments.value!!, comments.text!!))
                }
            }
        }

        val ratingsArray = extractAttrs(item, AttributeType.RATING)
        // Rating blocks require at least one RATING attribute but are keyed by ET_GUID_STRING
        // values. Each guid with a value gets a header, a rating bar, a rate button, a comments
        // header and a commentary widget.
        if (ratingsArray.isNotEmpty()) {
            val uuids = extractAttrs(item, AttributeType.ET_GUID_STRING).ifEmpty { null }
            if (uuids != null) {
                dynamicWidgetList.add(W.detailHeaderSeparatorWidget())
                for (uid in uuids) {
                    if (uid.value != null) {
                        dynamicWidgetList.add(W.detailHeaderWidget(appContext.getString(R.string.rating)).apply { this.paddingBottomPx = getDp(0) })

                        val ratingBar = W.ratingWidget(uid.value!!)
                        dynamicWidgetList.add(ratingBar)

                        // The commentary widget is created before the rate button so that
                        // ratingAction can receive it together with the rating bar. It is added to
                        // the list after the button.
                        val ratingCommentary = RatingCommentaryWidget().apply {
                            this.guid = uid.value
                        }

                        val rateButton = RoundedButtonWidget().apply {
                            this.fillColor = context?.getETColor(R.color.colorPrimary)
                            this.textColorRes = R.color.white
                            this.heightPx = getDp(50)
                            this.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            this.roundRadiusPx = getDp(30f)
                            this.paddingBottomPx = getDp(24)
                            this.text = appContext.getString(R.string.rate)
                            this.setOnClickListener(
                                ratingAction(
                                    ratingBar,
                                    ratingCommentary,
                                    uid,
                                    dynamicWidgetList,
                                    this@DetailFragment,
                                    item,
                                    imageUrl,
                                    poiItems
                                )
                            )
                        }
                        dynamicWidgetList.add(rateButton)
                        dynamicWidgetList.add(W.detailHeaderWidget(appContext.getString(R.string.comments)).apply { this.paddingBottomPx = getDp(0) })
                        dynamicWidgetList.add(ratingCommentary)

                    }
                }
            }
        }

        val qrCodeArray = extractAttrs(item, AttributeType.QR_CODE)
        val smsPaymentArray = extractAttrs(item, AttributeType.SMS_PAYMENT).ifEmpty { null }
        // The payment header appears when at least one QR or SMS payment attribute exists, even if
        // every SMS entry later fails to decode.
        if (smsPaymentArray?.isNotEmpty() == true || qrCodeArray.isNotEmpty()) dynamicWidgetList.add(W.detailHeaderWidget("Platby").apply { this.paddingBottomPx = getDp(0) })

        // Applying ifEmpty and then the empty-list fallback leaves the iteration the same as
        // iterating qrCodeArray directly.
        for (qrCodeAttr in qrCodeArray.ifEmpty { null } ?: listOf()) {
            val qrCodeButton = W.basicButtonWidget()
            qrCodeButton.iconUrl = "assets://penize"
            qrCodeButton.tintColor = sectionColor
            qrCodeButton.title = qrCodeAttr.text ?: "QR platba"
            qrCodeButton.textColor = EtColorRes(R.color.gray_darker)

            qrCodeButton.setAccessibilityClickText(getString(R.string.access_qr_pay))
            qrCodeButton.setOnClickListener(paymentQrAction(qrCodeAttr, dynamicWidgetList, this, item, imageUrl, poiItems))
            dynamicWidgetList.add(qrCodeButton)
        }
        for (smsPaymentAttr in smsPaymentArray ?: listOf()) {
            // Attributes whose value smsFromJson cannot decode are skipped, and the decoded result
            // is handed to smsAction.
            val smsDecode = TypeConvertors().smsFromJson(smsPaymentAttr.value) ?: continue
            val smsPaymentButton = W.basicButtonWidget()
            smsPaymentButton.iconUrl = "assets://penize"
            smsPaymentButton.tintColor = sectionColor
            smsPaymentButton.title = smsPaymentAttr.text ?: "DMS platba"
            smsPaymentButton.textColor = EtColorRes(R.color.gray_darker)

            smsPaymentButton.setAccessibilityClickText(getString(R.string.access_qr_pay))
            smsPaymentButton.setOnClickListener(smsAction(smsDecode, smsPaymentAttr, dynamicWidgetList, this, item, imageUrl, poiItems))
            dynamicWidgetList.add(smsPaymentButton)
        }

        // The finished list replaces the adapter data in one call, and only then is the loading
        // indicator hidden.
        w.adapter?.updateData(dynamicWidgetList)
        w.hideLoading()
        // An item is marked as opened only when IconStateType.isOpenable accepts its iconUrl.
        if (IconStateType.isOpenable(item.iconUrl)) {
            CityguidePrefs.itemOpened(item.guid)
        }
    }

    /**
     * Decides how to obtain the item. A passed item with guid -1 is rendered as it is. Any other
     * passed item posts its guid to the view model and renders either at once or after its POIs
     * load. With no passed item, the guid from the arguments is loaded through itemEager, and with
     * nothing usable the user gets a toast and is sent back.
     */
    override fun showData() {

        val item = arguments?.getSerializable(ITEM_FULL) as? ItemFull

        when {
            // Guid -1 skips the view model entirely, so such an item never gets POIs.
            item != null && item.guid == -1L -> {
                logic(item)
            }
            else -> {
                when {
                    item?.guid != null && item.guid != -1L -> {
                        viewModel.itemGuid.postValue(item.guid)
                        // The first POIS attribute holds comma-separated URLs, so "a, b" becomes
                        // [a, b]. A missing or empty result renders the item without POIs.
                        val potentialPoiURLs = extractAttrs(item, AttributeType.POIS).firstOrNull()?.value?.split(',')?.map { it.trim() }
                        if (potentialPoiURLs.isNullOrEmpty()) {
                            logic(item)
                        } else {
                            viewModel.itemPoisUrls.postValue(potentialPoiURLs)
                            // logic runs again on every itemPois emission, rebuilding the screen
                            // with the latest POIs.
                            viewModel.itemPois.observe(this, Observer {
                                logic(item, it)
                            })
                        }
                    }
                    else -> {
                        // getLong yields 0 for a missing key, so itemGuid is null only when the
                        // fragment has no arguments.
                        val itemGuid = arguments?.getLong(ITEM_GUID)
                        when {
                            itemGuid != null -> {
                                viewModel.itemGuid.postValue(itemGuid)
                                viewModel.itemEager.observe(this, itemEagerObserver(this))
                            }
                            else -> {
                                Toast.makeText(
                                    appContext,
                                    appContext.getString(R.string.unavailable_content),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // The back navigation is posted to the view's message queue rather
                                // than run inside showData.
                                view?.post { activity?.onBackPressed() }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The returned listener hides the main toolbar and replaces the container with a
     * PhotoPagerFragment holding all photos, opened on selectedPhotoId and added to the back
     * stack. commitAllowingStateLoss lets the commit proceed even after the activity state is
     * saved.
     */
    fun getOpenGalleryClickListener(photos: ArrayList<PhotoPagerFragment.Photo>, selectedPhotoId: Long): View.OnClickListener {
        return View.OnClickListener {
            (activity as? MainActivity)?.hideToolbar()
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack("PhotoPagerFragment")
                ?.replace(R.id.container, PhotoPagerFragment.newInstance(photos, selectedPhotoId, true), "PhotoPagerFragment")?.commitAllowingStateLoss()
        }
    }

    /**
     * Route map: null pois become an empty list, and the path and section colour are passed to the
     * navigator.
     */
    internal fun showMap(title: String, path: String, pois: ArrayList<ItemFull>?) {
        navigator?.navigateToSectionMapFragment(pois ?: arrayListOf(), title = title, mainColor = sectionColor, path = path)
    }

    /**
     * Shows just this item on the section map; subclasses may override it.
     */
    open fun showMap(title: String, item: ItemFull) {
        navigator?.navigateToSectionMapFragment(pois = arrayListOf(item), title = title, mainColor = sectionColor)
    }

    /**
     * Shared style for call-to-action buttons: full width, 46 dp high with a 23 dp radius (half
     * the height, so the ends are fully round), filled with the section colour, white text and a 1
     * dp gray stroke.
     */
    private fun getRoundedCTA(textCTA: String, onCLick: View.OnClickListener, accessibilityText: String = ""): RoundedButtonWidget {
        val roundedButtonWidget = RoundedButtonWidget()
        roundedButtonWidget.setAccessibilityClickText(accessibilityText)
        roundedButtonWidget.setOnClickListener(onCLick)
        roundedButtonWidget.text = textCTA
        roundedButtonWidget.heightPx = getDp(46)
        roundedButtonWidget.roundRadiusPx = getDp(23f)
        roundedButtonWidget.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
        roundedButtonWidget.strokeWidthPx = getDp(1)
        roundedButtonWidget.fillColor = sectionColor
        roundedButtonWidget.textColorRes = R.color.white
        roundedButtonWidget.strokeColorRes = R.color.gray
        roundedButtonWidget.typeface = Typeface.NORMAL
        return roundedButtonWidget
    }

    /**
     * Argument keys written by newInstance and read back by the fragment's callbacks.
     */
    companion object {
        const val ITEM_GUID = "ITEM_GUID"
        const val SECTION_COLOR = "SECTION_COLOR"
        const val ITEM_FULL = "ITEM_FULL"
        const val SHARABLE = "SHARABLE"
        const val FROM_MAP = "FROM_MAP"

        /**
         * Either item or itemGuid is meant to be given. With neither, only an error is logged and
         * the fragment is still created.
         */
        fun newInstance(item: ItemFull? = null, itemGuid: Long? = null, sectionColor: Int = etColor(this, R.color.defaultSectionColor), sharable: Boolean? = null, fromMap: Boolean = false): DetailFragment {
            val detailFragment = DetailFragment()

            if (item == null && itemGuid == null) {
                Timber.e("Inicializujes Detail bez vstupnich dat")
            }

            val bundle = Bundle()
            if (item != null) {
                bundle.putSerializable(ITEM_FULL, item)
                bundle.putLong(ITEM_GUID, item.guid)
            }

            if (itemGuid != null) {
                // An explicit itemGuid is written after the item's guid, so it wins when both are
                // given.
                bundle.putLong(ITEM_GUID, itemGuid)
            }

            // SHARABLE is stored only when given, which lets onCreateOptionsMenu fall back to
            // c.shareEnabled.
            if (sharable != null) {
                bundle.putBoolean(SHARABLE, sharable)
            }

            // FROM_MAP and SECTION_COLOR are always stored; the colour defaults to
            // R.color.defaultSectionColor.
            bundle.putBoolean(FROM_MAP, fromMap)

            bundle.putInt(SECTION_COLOR, sectionColor)
            detailFragment.arguments = bundle
            return detailFragment
        }
    }

}
