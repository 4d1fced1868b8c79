/*
 * Builds the detail screen for one MPItem as a list of widgets and offers the rating, reporting,
 * commenting, editing and deleting actions that BasicConf.actionsAvailable allows. newInstance
 * packs the item, both configs and the location flag into the arguments. onCreate restores the
 * item and, when a COMMENT action exists, posts the item id to the view model, and
 * onActivityCreated calls showData on every change of its comments. showData rebuilds the whole
 * list from the item field, and the edit child reports back through changed. The item field is
 * saved in onSaveInstanceState and restored in onCreate, and showData falls back to the arguments
 * when it is still null.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPActionType
import cz.jalmevel.cityguide.model.MPAuthorizationType
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MpCommentReq
import cz.jalmevel.cityguide.model.MpDates
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.viewModel.MpItemViewModel
import cz.jalmevel.cityguide.widget.CommentWidget
import cz.jalmevel.cityguide.widget.MpBusinessCardWidget
import cz.jalmevel.cityguide.widget.MpRatingWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/**
 * Implements IItemChangedDelegate so the MpItemCreateFragment opened by showEdit can hand back the
 * edited item through changed.
 */
class MpItemDetailFragment : BaseDynamicWidgetFragmentV2(false), IItemChangedDelegate {
    companion object {
        /**
         * Bundle keys for the arguments built by newInstance; MP_ITEM also keys the item in the
         * saved instance state.
         */
        const val MP_ITEM = "MP_ITEM"
        const val MP_BASIC_CONF = "MP_BASIC_CONF"
        const val MP_FILTER_CONF = "MP_FILTER_CONF"
        const val SHOW_LOCATION = "SHOW_LOCATION"
        /**
         * Either config may be null; with a null BasicConf no comments are requested and no
         * rating, report or fab is shown. showLocation defaults to true, so callers must pass
         * false to hide the map button.
         */
        fun newInstance(item: MPItem, basicConfig: BasicConf?, filterConf: FilterConf?, showLocation: Boolean = true): MpItemDetailFragment{
            val fragment = MpItemDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(MP_ITEM, item)
            bundle.putParcelable(MP_BASIC_CONF, basicConfig)
            bundle.putParcelable(MP_FILTER_CONF, filterConf)
            bundle.putBoolean(SHOW_LOCATION, showLocation)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Scoped to this fragment through ViewModelProvider(this) and created lazily on first use,
     * which is the refreshComments call in onCreate when comments are enabled.
     */
    val mpItemViewModel: MpItemViewModel by lazy {
        ViewModelProvider(this).get(MpItemViewModel::class.java)
    }

    /**
     * Current item being shown; replaced by changed after an edit and read by every action
     * handler, all of which do nothing or bail out while it is null.
     */
    var item: MPItem? = null
    var basicConf: BasicConf? = null
    var filterConf: FilterConf? = null

    /**
     * Applies the section color and title to the toolbar first, then overrides the action bar
     * title with the generic detail string and hides the bottom navigation for this screen.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        val mainActivity = activity as MainActivity
        mainActivity.supportActionBar?.let {
            it.title = appContext.getString(R.string.detail)
        }
        mainActivity.handleBottomNavigation(false)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * On first creation savedInstanceState is null, so item stays null here and showData later
     * reads it from the arguments; after recreation the saved copy, which may include edits, wins.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = savedInstanceState?.getParcelable(MP_ITEM)
        basicConf = arguments?.getParcelable(MP_BASIC_CONF)
        filterConf = arguments?.getParcelable(MP_FILTER_CONF)
        // The comment list is requested only when the config offers a COMMENT action; without it
        // comments never get a value and showData builds no discussion section.
        basicConf?.let {
            val commentAction = basicConf?.actionsAvailable?.find { it.actionType == MPActionType.COMMENT }
            commentAction?.let {
                refreshComments()
            }
        }
    }

    /**
     * Reads the id from the arguments, not from the item field, so it always refers to the item
     * passed to newInstance. postValue is used, and showCommentDialog calls this again after a
     * successful send.
     */
    fun refreshComments(){
        val mItem = arguments?.getParcelable<MPItem>(MP_ITEM)
        mpItemViewModel.itemId.postValue(mItem?.id)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The section color is set before super.onActivityCreated runs, so code the base class
        // runs from there already sees it.
        val defaultColor = appContext.getETColor(R.color.defaultSectionColor)
        sectionColor = defaultColor
        if (c.computeStatusBarColorDetail) {
            // sectionColorDark is derived, 12 darker than the default color, only when
            // computeStatusBarColorDetail is true; otherwise it keeps its previous value.
            sectionColorDark = ColorsUtils.darken(defaultColor, 12)
        }
        super.onActivityCreated(savedInstanceState)
        // The emitted value is ignored because showData reads comments.value itself; if comments
        // is null nothing is observed and showData is not called from here.
        mpItemViewModel.comments?.observe(viewLifecycleOwner, {
            showData()
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the spinner with the section color and keeps the loading state on until showData
        // finishes building the list.
        val bar = view.findViewById<ProgressBar>(R.id.progressBar)
        bar.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
        w.showLoading()
    }



    /**
     * Hides the toolbar and replaces the activity container with the gallery opened at
     * selectedPhotoId. The transaction is on the back stack, so back returns to this detail, and
     * commitAllowingStateLoss avoids the exception a plain commit throws after state is saved.
     */
    fun getOpenGalleryClickListener(photos: ArrayList<PhotoPagerFragment.Photo>, selectedPhotoId: Long) =
        View.OnClickListener {
            (activity as? MainActivity)?.hideToolbar()
            activity?.let {activity ->
                activity.supportFragmentManager.beginTransaction()
                    .addToBackStack("PhotoPagerFragment")
                    .replace(
                        R.id.container,
                        PhotoPagerFragment.newInstance(
                            photos,
                        selectedPhotoId, true
                    ), "PhotoPagerFragment"
                    ).commitAllowingStateLoss()
            }
        }

    /**
     * Saves the item field, not the arguments, so an item updated through changed survives
     * recreation and is read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(MP_ITEM, item)
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebuilds the complete widget list on every call in a fixed order: header image, title,
     * dates, text, price, map, image slider, contacts, rating, report button and discussion. With
     * no item in the field or the arguments nothing is built and the loading state stays on.
     */
    override fun showData() {
        (activity as MainActivity).supportActionBar?.let {
            it.title = appContext.getString(R.string.detail)
        }
        if (item == null){
            item = arguments?.getParcelable(MP_ITEM)
        }
        if (item != null) {
            val widgetList = MyDynamicWidgetListModel()
            val image = item?.images?.firstOrNull()
            // Holds every image including the first, so the gallery opened from any thumbnail
            // pages through the full set.
            val photos = ArrayList<PhotoPagerFragment.Photo>()
            item?.images?.forEach {
                val photo = PhotoPagerFragment.Photo()
                photo.id = it.id
                photo.url = it.url
                photos.add(photo)
            }
            image?.let { img ->
                val imageWidget = W.detailImageWidget(img.url ?: "", ImageView.ScaleType.CENTER_CROP)
                // An image without an id opens the gallery with -1 as the selected id.
                imageWidget.setOnClickListener(getOpenGalleryClickListener(photos, img.id ?: -1L))
                imageWidget.accessibilityClickText = getString(R.string.access_show_gallery)
                widgetList.add(imageWidget)
            }
            val title = TextWidget()
            title.text = item?.title ?: appContext.getString(R.string.detail)
            title.textSizePx = appContext.resources.getDimension(R.dimen.text_biggest)
            title.accessibilityIsHeader = true
            widgetList.add(title)
            // One button per date entry; each gets its own CalendarClickListener carrying that
            // date, the widget list and this fragment.
            item?.dates?.forEach {
                val dateButton = W.basicButtonWidget()
                dateButton.setIconUrl("assets://time")
                dateButton.setTintColor(sectionColor)
                dateButton.setTitle(CityguideDateUtils.getFormattedDate(it))
                dateButton.setTextColor(EtColorRes(R.color.gray_darker))
                dateButton.accessibilityClickText = getString(R.string.access_save_calendar)
                dateButton.setOnClickListener(CalendarClickListener(it, widgetList, this))
                widgetList.add(dateButton)
            }
            // Text source priority: textBlocks rendered directly, else textHtml parsed to a string
            // that BlockRenderer renders, else plain text. For example, blank textBlocks with
            // non-blank textHtml take the HTML branch; when all three are blank no text widget is
            // added.
            if(item?.textBlocks.isNullOrBlank()) {
                if (item?.textHtml.isNullOrBlank()){
                    if (!item?.text.isNullOrBlank()){
                        val textWidget = TextWidgetWithChromeTab()
                        textWidget.text = item?.text ?: appContext.getString(R.string.text)
                        textWidget.linkColor = sectionColor
                        textWidget.textSizePx = DisplayUtils.spToPx(14f)
                        textWidget.toolbarColor = sectionColor
                        textWidget.linespacingMultiplier = 1.5f
                        // Links open in the activity's web view; returning true reports the click
                        // as handled.
                        textWidget.onLinkClick = { url, _ ->
                            (activity as? MainActivity)?.showWebView(url)
                            true
                        }
                        widgetList.add(textWidget)
                    }
                } else {
                    val parser = HTMLParser()
                    val html = parser.parseToString(item?.textHtml!!)
                    widgetList.addAll(BlockRenderer.getWidgetsFromJson(html))
                }
            }else{
                widgetList.addAll(BlockRenderer.getWidgetsFromJson(item?.textBlocks!!))
            }
            item?.price?.toDouble()?.let { price ->
                val priceButtonWidget = W.basicButtonWidget()
                priceButtonWidget.setIconUrl("assets://penize")
                priceButtonWidget.setTintColor(priceButtonWidget.etColor(R.color.primaryEtColor))
                priceButtonWidget.setTextColor(EtColorRes(R.color.gray_darker))
                priceButtonWidget.setTitle("$price Kč")
                priceButtonWidget.setHideArrow(true)
                widgetList.add(priceButtonWidget)
            }
            // The map button needs the SHOW_LOCATION argument set and both coordinates present; a
            // missing latitude or longitude drops it silently.
            arguments?.let { args ->
                if (args.getBoolean(SHOW_LOCATION)){
                    item?.location?.let { location ->
                        val latitude = location.latitude
                        val longitude = location.longitude
                        if (latitude != null && longitude != null){
                            // Uses the trimmed place name only when it is non-blank and differs
                            // from the title. Place "Old Town" with title "Concert" gives "Old
                            // Town"; a place equal to the title, or blank, gives the show_on_map
                            // string.
                            val locationName = if (!location.place.isNullOrBlank())
                                if(location.place != item?.title)
                                    location.place!!.trim()
                                else
                                    appContext.getString(R.string.show_on_map)
                            else
                                appContext.getString(R.string.show_on_map)
                            val mapTitle = item?.title ?: appContext.getString(R.string.target_kutils)
                            val mapButtonWidget = W.basicButtonWidget()
                            mapButtonWidget.setIconUrl("assets://poi")
                            mapButtonWidget.setTintColor(mapButtonWidget.etColor(R.color.primaryEtColor))
                            mapButtonWidget.setTextColor(EtColorRes(R.color.gray_darker))
                            mapButtonWidget.setTitle(locationName)
                            mapButtonWidget.accessibilityClickText = getString(R.string.access_show_map)
                            mapButtonWidget.setOnClickListener {
                                // The captured latitude, longitude and mapTitle are the values at
                                // build time; a later edit takes effect only after showData
                                // rebuilds the list.
                                MapUtils.navigateToMap(requireContext(), latitude, longitude, "Cityguide", mapTitle)
                            }
                            widgetList.add(mapButtonWidget)
                        }
                    }
                }
            }
            val listItems = arrayListOf<SlideWidget.SliderItem>()
            // Starts at 1 because the first image is already the header. With 4 images, the slider
            // gets 3 items. An image without an id opens the gallery with -1, as the header does.
            for (x in 1 until photos.size) {
                listItems.add(
                    SlideWidget.SliderItem(
                    "",
                    "",
                    null,
                    photos[x].url,
                    null,
                        getOpenGalleryClickListener(photos, photos[x].id ?: -1L)
                )
                )
            }
            // The slider appears only when the item has at least two images, since the first is
            // already the header.
            if (listItems.isNotEmpty()) {
                val slideWidget = W.slideWidget(listItems)
                slideWidget.paddingTopPx = Defaults.paddingTop
                slideWidget.paddingBottomPx = Defaults.paddingBottom
                slideWidget.setHeightPx(getDp(100))
                slideWidget.setCornerRadiusPx(getDp(10f))
                slideWidget.setSpaceBetwenImagesPx(Defaults.paddingRight)
                widgetList.add(slideWidget)
            }
            // Each contact card is wrapped by a separator above and below, so two consecutive
            // contacts end up with two separators between them.
            item?.contacts?.forEach {
                widgetList.add(W.separatorWidget())
                val businessCard = MpBusinessCardWidget()
                businessCard.setBusinessCard(it)
                businessCard.setPaddingLeftPx(0)
                businessCard.setPaddingRightPx(0)
                businessCard.setPaddingTopPx(0)
                businessCard.setPaddingBottomPx(0)
                businessCard.setInicialsBgColor(businessCard.etColor(R.color.businessCardInitialsBackgroundColor))
                businessCard.setInicialsTextColor(businessCard.etColor(R.color.businessCardInitialsColor))
                businessCard.setNameTextColor(businessCard.etColor(R.color.listItemTitleColor))
                businessCard.setTintColor(businessCard.etColor(R.color.defaultSectionColor))
                widgetList.add(businessCard)
                widgetList.add(W.separatorWidget())
            }
            // The rating section exists only when the config has a RATING action; a missing rating
            // shows as 0 with 0 votes.
            basicConf?.actionsAvailable?.find { it.actionType == MPActionType.RATING }?.let {
                widgetList.add(W.detailHeaderSeparatorWidget())
                val ratingHeader = W.detailHeaderWidget(appContext.getString(R.string.rating))
                ratingHeader.setPaddingBottomPx(getDp(0))
                widgetList.add(ratingHeader)
                val rating = MpRatingWidget()
                rating.setRating(item?.rating?.currentValue?.toFloat() ?: 0f)
                rating.setCount(item?.rating?.voteNumber ?: 0)
                // The listener keeps a reference to this widget so it can update the shown value
                // after a vote without rebuilding the list.
                rating.setOnClickListener(MpRatingClickListener(this, rating))
                widgetList.add(rating)
            }
            // The report button exists only when the config has a REPORT action and opens
            // showBadContentDialog.
            basicConf?.actionsAvailable?.find {
                it.actionType == MPActionType.REPORT }?.let {
                val report = RoundedButtonWidget()
                report.fillColor = context?.getETColor(R.color.colorPrimary)
                report.textColorRes = R.color.white
                report.heightPx = getDp(50)
                report.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                report.roundRadiusPx = getDp(30f)
                report.text = "Nahlásit nevhodný obsah"
                report.setOnClickListener {
                    showBadContentDialog()
                }
                widgetList.add(report)
            }
            // The discussion section is built only once comments has a value, so the first
            // showData after a load usually lacks it and the observer's next call adds it.
            mpItemViewModel.comments?.value?.let {
                widgetList.add(W.detailHeaderSeparatorWidget())
                    widgetList.add(W.detailHeaderWidget("Diskuze"))
                val reply = RoundedButtonWidget()
                reply.fillColor = context?.getETColor(R.color.colorPrimary)
                reply.textColorRes = R.color.white
                reply.heightPx = getDp(50)
                reply.setPaddingTopPx(getDp(4))
                reply.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                reply.roundRadiusPx = getDp(30f)
                reply.setPaddingBottomPx(getDp(8))
                reply.text = "Přidat komentář"
                // The top-level reply button goes through AddCommentClickListener, which checks
                // login and then sends with the item id and no comment id.
                reply.setOnClickListener(AddCommentClickListener(widgetList, this))
                widgetList.add(reply)
                // Each thread produces its main comment, its reactions indented by 64 dp, a reply
                // button at the same indent and a closing separator; a comment without an id gets
                // -1.
                it.commentThreads?.forEach { commentThread ->
                    val main = commentThread.main
                    main?.let {main ->
                        val mainWidget = CommentWidget(main.id ?: -1L)
                        mainWidget.setPaddingTopPx(getDp(4))
                        mainWidget.setPaddingBottomPx(getDp(2))
                        mainWidget.backgroundColor = appContext.getETColor(R.color.commentMainBackground)
                        mainWidget.comment = main
                        widgetList.add(mainWidget)
                    }
                    commentThread.commentReactions?.forEach { reaction ->
                        val reactionWidget = CommentWidget(reaction.id ?: -1L)
                        reactionWidget.setPaddingTopPx(getDp(2))
                        reactionWidget.setPaddingBottomPx(getDp(2))
                        reactionWidget.backgroundColor = appContext.getETColor(R.color.commentSubBackground)
                        reactionWidget.comment = reaction
                        reactionWidget.setPaddingLeftPx(getDp(64))
                        widgetList.add(reactionWidget)
                    }
                    val reactionBtn = RoundedButtonWidget()
                    reactionBtn.fillColor = context?.getETColor(R.color.white)
                    reactionBtn.strokeWidthPx = getDp(2)
                    reactionBtn.textColorRes = R.color.colorPrimary
                    reactionBtn.heightPx = getDp(50)
                    reactionBtn.setPaddingLeftPx(getDp(64))
                    reactionBtn.widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                    reactionBtn.roundRadiusPx = getDp(30f)
                    reactionBtn.setPaddingTopPx(getDp(4))
                    reactionBtn.setPaddingBottomPx(getDp(4))
                    reactionBtn.text = "Reagovat"
                    // A reaction is sent with a null itemId and the thread's main comment id, the
                    // reverse of a top-level comment.
                    reactionBtn.setOnClickListener { showCommentDialog(null, commentThread.main?.id) }
                    widgetList.add(reactionBtn)
                    widgetList.add(W.detailHeaderSeparatorWidget())
                }
            }
            // With no adapter the built list is dropped, but the loading state is still hidden
            // below.
            w.adapter?.let {
                it.updateData(widgetList)
            }

            w.hideLoading()
        }
    }


    /**
     * Sends the entered text as a report for the current item; nothing is sent when item or its id
     * is null. The result is observed with this fragment as the lifecycle owner.
     */
    fun showBadContentDialog(){
        val dialogBuilder = AlertDialog.Builder(requireContext())
        // set title
        dialogBuilder.setTitle("Nahlásit nevhodný obsah")
        // Inflating against the fragment view with attachToRoot false gives the layout its
        // parameters without adding it to that view.
        val dialogLayout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edittext,view as ViewGroup?, false)
        val editText = dialogLayout.findViewById<EditText>(R.id.input)
        dialogBuilder.setView(dialogLayout)
        // set buttons
        dialogBuilder.setPositiveButton(
            "Odeslat"
        ) { dialog, which ->
            item?.let {
                // return@let leaves the lambda when the item has no id, so no request is made and
                // no toast appears.
                MPItemsRepository.reportItem(it.id ?: return@let, editText?.text?.toString() ?: "").observe(
                    this@MpItemDetailFragment,
                    { response ->
                        if (response.status != Status.LOADING) {
                            if (response.status == Status.SUCCESS && response.data?.errorCode == null) {
                                Toast.makeText(appContext, "Zpráva byla odeslaná, jakmile to bude možné zareagujeme na nevhodný obsah", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                Toast.makeText(
                                    appContext,
                                    "Došlo k chybě. Prosím opakujte akci později.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
            }
        }
        dialogBuilder.setNegativeButton(
            R.string.cancel
        ) { dialog, which -> }
        // create dialog box
        dialogBuilder.show()
    }

    /**
     * itemId is set for a top-level comment and commentId for a reaction to a thread. The dialog
     * still requires a non-null item field before it sends anything.
     */
    fun showCommentDialog(itemId: Long?, commentId: Long?){
        val dialogBuilder = AlertDialog.Builder(requireContext())
        // set title
        dialogBuilder.setTitle("Komentovat")
        val dialogLayout = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edittext,view as ViewGroup?, false)
        val editText = dialogLayout.findViewById<EditText>(R.id.input)
        dialogBuilder.setView(dialogLayout)
        dialogBuilder.setPositiveButton(
            "Odeslat"
        ) { dialog, which ->
            item?.let {
                MPItemsRepository.sendComment(MpCommentReq(editText?.text?.toString() ?: "", itemId, commentId)).observe(this@MpItemDetailFragment, { response ->
                    if (response.status != Status.LOADING) {
                        // Success needs a non-null payload as well as SUCCESS; only then
                        // refreshComments posts the id again.
                        if (response.status == Status.SUCCESS && response.data != null) {
                            refreshComments()
                            Toast.makeText(appContext, "Komentář přidán", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(appContext, "Došlo k chybě. Prosím opakujte akci později.", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
        dialogBuilder.setNegativeButton(
            R.string.cancel
        ) { dialog, which ->
        }
        // create dialog box
        dialogBuilder.show()
    }


    /**
     * Reads BasicConf from the arguments. Delete takes slot 0, and edit takes slot 1 when a delete
     * fab exists, otherwise slot 0, so the two never overlap.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val basicConf = arguments?.getParcelable<BasicConf>(MP_BASIC_CONF)
        if (basicConf != null) {
            val removeAction = basicConf.actionsAvailable?.find { it.actionType == MPActionType.REMOVE }
            if (removeAction != null) {
                // Passing the current field lets addFab reuse a fab still attached to the layout
                // instead of adding a duplicate when the menu is recreated.
                fabDelete = addFab(requireContext(), fabDelete, clickFunc = { clicRemove() }, srcIcon = R.drawable.ic_delete)
            }
            val modifyAction = basicConf.actionsAvailable?.find { it.actionType == MPActionType.MODIFIE }
            if (modifyAction != null) {
                fabModifie = addFab(requireContext(), fabModifie, clickFunc = { clickEdit() }, srcIcon = R.drawable.ic_edit_black, position = if (fabDelete != null) 1 else 0)
            }
        }
    }
    /**
     * Reached from the edit fab, which onCreateOptionsMenu adds only when a MODIFIE action exists,
     * so first finds a match there. LOGIN_REQUIRED passes showEdit to
     * FirebaseAuthUtils.showLoginOrDoFunc; any other authorization type calls showEdit directly.
     */
    fun clickEdit() {
        val edit = basicConf?.actionsAvailable?.first { it.actionType == MPActionType.MODIFIE }
        if (edit?.authorizationType == MPAuthorizationType.LOGIN_REQUIRED) {
            context?.let {
                FirebaseAuthUtils.showLoginOrDoFunc(it, this::showEdit, this.navigator)
            }
        } else {
            showEdit()
        }
    }

    /**
     * Fabs created by addFab, kept so they can be reused across menu recreation and hidden while
     * editing and shown again in changed.
     */
    var fabDelete: FloatingActionButton? = null
    var fabModifie: FloatingActionButton? = null

    /**
     * Hides both fabs and adds the edit form on top of this view inside the coordinator layout
     * rather than replacing it. The back stack entry is what changed pops to close the form.
     */
    fun showEdit() {
        fabDelete?.hide()
        fabModifie?.hide()
        item?.let {
            childFragmentManager
                .beginTransaction()
                .add(
                    R.id.containerCoordinatorLayout,
                    MpItemCreateFragment.newInstance(it, filterConf, basicConf, "Úprava ${item?.parent?.slug}")
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Same routing as clickEdit for the REMOVE action, with removeDialog as the function run after
     * login.
     */
    fun clicRemove() {
        val del = basicConf?.actionsAvailable?.first { it.actionType == MPActionType.REMOVE }
        if (del?.authorizationType == MPAuthorizationType.LOGIN_REQUIRED) {
            context?.let {
                FirebaseAuthUtils.showLoginOrDoFunc(it, this::removeDialog, this.navigator)
            }
        } else {
            removeDialog()
        }
    }

    /**
     * The item is removed only from the positive button; dismissing or cancelling leaves it
     * untouched.
     */
    fun removeDialog() {
        requireContext().showOkCancelDialog("Smazat položku", "Opravdu si přejete smazat tuto položku?", { dialog, i ->
            removeItem()
            dialog.dismiss()
        }, null, "Smazat")
    }
    /**
     * Shows the loading state while the request is LOADING. On success with no errorCode it toasts
     * and presses back to leave the now deleted item; otherwise it only toasts.
     */
    fun removeItem() {
        item?.id?.let { id ->
            MPItemsRepository.deleteItem(id).observe(this, { response ->
                if (response.status == Status.LOADING) {
                    w.showLoading()
                } else {
                    w.hideLoading()
                    if (response.status == Status.SUCCESS &&  response.data?.errorCode == null) {
                        appContext?.let {
                            val toast = Toast.makeText(it, "Položka byla smazána", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        activity?.onBackPressed()
                    } else {
                        appContext?.let {
                            val toast = Toast.makeText(it, "Došlo k chybě. Prosím opakujte akci později.", Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            })
        }
    }

    /**
     * Adds the fab to the activity's coordinator layout, not to this fragment's view. An existing
     * fab is reused only when its parent is still that layout. Each slot lifts the button by 70
     * dp, so position 1 gives a bottom margin of 16 + 70 = 86 dp.
     */
    fun addFab(context: Context, fabSource: FloatingActionButton?, position: Int = 0, clickFunc: () -> Unit, srcIcon: Int?): FloatingActionButton? {
        val layout = requireActivity().findViewById<CoordinatorLayout>(cz.jalmevel.et_kutils.R.id.containerCoordinatorLayout)
        var fab: FloatingActionButton? = if (fabSource?.parent == layout) fabSource else null
        if (fab == null) {
            // Inflated without a parent; addView then assigns default CoordinatorLayout
            // parameters, which the cast below relies on before gravity and margins are set.
            fab = LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null) as? FloatingActionButton
            layout?.addView(fab)
            val params = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.gravity = (Gravity.BOTTOM or Gravity.RIGHT)
            params?.bottomMargin = getDp(16) + position * getDp(70)
            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.width = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            params?.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            srcIcon?.let { fab?.setImageResource(it) }
            fab?.layoutParams = params
            // Runs the action and then hides the fab, so the button disappears after every tap
            // until show is called again.
            fab?.setOnClickListener {
                clickFunc()
                fab?.hide()
            }
        }
        return fab
    }

    /**
     * A null item keeps the current one. Either way the edit child is popped, both fabs are shown
     * again and the list is rebuilt from the field.
     */
    override fun changed(item: MPItem?) {
        item?.let { this.item = it }
        childFragmentManager.popBackStack()
        fabDelete?.show()
        fabModifie?.show()
        this.showData()
    }
}

/**
 * Hands the chosen date, fixed texts, the widget list and the fragment to
 * AddToCalendarUtils.addToCalendar, with a callback that presses back on the fragment's activity.
 */
private class CalendarClickListener(private val dates: MpDates, private val widgetList: MyDynamicWidgetListModel, private val fragment: MpItemDetailFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        AddToCalendarUtils.addToCalendar(fragment.requireContext(), dates, "Akce v Cityguide", "Již tuto akci nezmeškáš!", "", widgetList, fragment, { fragment.activity?.onBackPressed() }, "Opravdu si přejete přidat tuto událost do kalendáře?", "Událost přidána")
    }
}

private class AddCommentClickListener(private val widgetList: MyDynamicWidgetListModel, private val detailFragment: MpItemDetailFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // A missing context counts as not logged in. Both paths open a top-level comment dialog
        // with the item id and no comment id; the login path opens it only from its success
        // action.
        if (detailFragment.context?.let { FirebaseAuthUtils.isUserLoggedIn(it) } == true){
            detailFragment.showCommentDialog(detailFragment.item?.id, null)
        }else{
            detailFragment.navigator.showLogin(successAction = {
                detailFragment.showCommentDialog(detailFragment.item?.id, null)
            })
        }
    }
}

/**
 * Opens a five-star vote dialog for logged-in users. Other users are sent to login, and on success
 * onClick runs again, so the login check repeats before the dialog appears.
 */
private class MpRatingClickListener(val fragment: MpItemDetailFragment, val widget: MpRatingWidget) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.context?.let {
            if (FirebaseAuthUtils.isUserLoggedIn(it)) {
                val alert = AlertDialog.Builder(it)
                    .setMessage("")
                    .setCancelable(true)
                    .setNegativeButton("ne") { dialog, id ->
                        //  Action for 'NO' Button
                        dialog.cancel()
                    }
                alert.setTitle("Přidat nové hodnocení")
                val ratingBar = RatingBar(fragment.requireContext())
                ratingBar.numStars = 5
                ratingBar.isSaveEnabled = false
                ratingBar.isFocusable = true
                ratingBar.isFocusableInTouchMode = true
                ratingBar.progress = 1
                ratingBar.max = 5
                // A step size of 1 keeps the rating whole, so the toInt sent to saveVote loses
                // nothing.
                ratingBar.stepSize = 1f
                alert.setView(ratingBar)
                alert.setPositiveButton("ano") { dialog, id ->
                    MPItemsRepository.saveVote(fragment.item!!.id!!, ratingBar.rating.toInt()).observe(fragment, { response ->
                        if (response.status != Status.LOADING) {
                            // The widget is updated on both success and failure, first from the
                            // returned rating, then from the item's current value, then 0.
                            widget.setRating(response.data?.rating?.toFloat() ?: fragment.item?.rating?.currentValue?.toFloat() ?: 0f)
                            if (response.status == Status.SUCCESS) {
                                Toast.makeText(appContext, "Hodnocení bylo odesláno děkujeme", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(appContext, "Došlo k chybě. Prosím opakujte akci později.", Toast.LENGTH_SHORT).show()
                            }
                        }

                    })
                }
                val alertDialog = alert.create()
                alertDialog.show()
            } else {
                fragment.navigator.showLogin(successAction = {
                    onClick(v)
                })
            }
        }
    }
}
