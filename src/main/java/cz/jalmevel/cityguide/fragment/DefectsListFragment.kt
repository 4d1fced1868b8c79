/*
 * Lets the user report a defect and lists the reports the server has for the configured client.
 * The three form fields are created once per fragment and read from and written to
 * viewModel.newDefect, so a draft survives list reloads. The location comes from the last known
 * location after a permission request, and the photo from a content picker. showData fetches the
 * reports and puts the form above them. send() posts the draft from a background thread and, on
 * success, resets the draft and reloads.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.LiveDataRepository
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Request codes matched in onRequestPermissionsResult and onActivityResult.
 */
private const val RC_DEFECT_LOCATION = 9101
private const val RC_DEFECT_PHOTO = 9102

/**
 * Hlášení závad klienta `c.defectClient`: formulář nového hlášení ([viewModel].newDefect) a
 * hlášení uložená na serveru, každé otevře detail (komentáře jako DEFECT_COMMENT).
 */
class DefectsListFragment : BaseDynamicWidgetFragmentV2() {

    private val descriptionEdit by lazy { W.getEditTextWidget(getString(R.string.defect_description), viewModel.newDefect.description ?: "") }
    /**
     * Clickable: a tap fills in the location, it is not typed.
     */
    private val locationEdit by lazy { W.getEditTextWidget(getString(R.string.defect_location), locationText()).apply { clickable = true } }
    private val photoEdit by lazy { W.getEditTextWidget(getString(R.string.defect_photo), viewModel.newDefect.photoPath ?: "").apply { clickable = true } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.defects)
        // Setting the listeners here also creates these lazy fields.
        locationEdit.setOnClickListener(View.OnClickListener { locate() })
        photoEdit.setOnClickListener(View.OnClickListener {
            // Any image content; the chosen URI arrives in onActivityResult.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RC_DEFECT_PHOTO)
        })
    }

    override fun showData() {
        w.swipeToRefresh { showData() }
        w.showLoading()
        requestJson("GET", "${c.clientBaseUrl}defects?client=${c.defectClient}", null, activity) { answer ->
            w.hideLoading()
            val model = MyDynamicWidgetListModel()
            model.add(W.detailHeaderWidget(R.string.defect_new))
            // The same field instances are reused, so typed text stays across reloads.
            model.addAll(listOf(descriptionEdit, locationEdit, photoEdit, formButton(appContext.getString(R.string.send), sectionColor) { send() }))
            model.add(W.detailHeaderSeparatorWidget())
            model.add(W.detailHeaderWidget(R.string.defect_reported))
            // Each report becomes an ItemFull so it can open in DetailFragment.
            val defects = answer?.optJSONArray("defects").objects().map { toItem(it) }
            defects.forEach { item ->
                model.add(ListItemWidgetV2(-1L).apply {
                    titleText = item.title ?: ""
                    iconUrl = item.attributes.firstOrNull { it.type == AttributeType.SLIDER_IMAGE.value }?.url
                    setOnClickListener(View.OnClickListener { navigator.navigate(DetailFragment.newInstance(item, sectionColor = sectionColor)) })
                })
                model.add(W.separatorWidget())
            }
            // A null answer means the request or its parsing failed; an answer without reports
            // shows the no-items text.
            if (defects.isEmpty()) model.add(W.baseTextWidget(appContext.getString(if (answer == null) R.string.unavailable_content else R.string.no_items_found)))
            w.adapter?.updateData(model)
        }
    }

    /** A report of the server's JSON as a detail shows it: its photo and comments as attributes. */
    private fun toItem(o: JSONObject) = ItemFull().apply {
        guid = -1L
        title = o.str("description")
        // Coordinates that are missing or not numbers become null.
        latitude = o.str("latitude")?.toFloatOrNull()
        longitude = o.str("longitude")?.toFloatOrNull()
        // The photo, when present, comes first as a slider image, followed by each comment as a
        // DEFECT_COMMENT attribute with its text and value.
        attributes = listOfNotNull(o.str("photoUrl")?.let { Attribute().apply { type = AttributeType.SLIDER_IMAGE.value; url = it } }) +
            o.optJSONArray("comments").objects().map { Attribute().apply { type = AttributeType.DEFECT_COMMENT.value; text = it.str("text"); value = it.str("value") } }
    }

    /**
     * Empty unless both coordinates are set, otherwise for example 1.5, 2.5.
     */
    private fun locationText() = viewModel.newDefect.run { if (latitude == null || longitude == null) "" else "$latitude, $longitude" }

    /** Takes the device's last known location, asking for the permission first. */
    private fun locate() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes to onRequestPermissionsResult, which calls locate() again.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), RC_DEFECT_LOCATION)
            return
        }
        // Takes one value of the location LiveData; its second component is the location.
        observeOnce(LiveDataRepository.locationLiveData, Observer { (_, location) ->
            if (location == null) return@Observer showToast(R.string.location_unavailable)
            viewModel.newDefect.latitude = location.latitude
            viewModel.newDefect.longitude = location.longitude
            locationEdit.textValue = locationText()
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any granted entry retries; locate() then checks ACCESS_FINE_LOCATION itself.
        if (requestCode == RC_DEFECT_LOCATION && PackageManager.PERMISSION_GRANTED in grantResults) locate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and a cancelled pick leave the draft as it is.
        if (requestCode != RC_DEFECT_PHOTO || resultCode != Activity.RESULT_OK) return
        // The draft keeps the content URI as text; send() opens it later.
        viewModel.newDefect.photoPath = data?.data?.toString()
        photoEdit.textValue = viewModel.newDefect.photoPath ?: ""
    }

    /** Sends the report (the photo as base64) and shows the list again. */
    private fun send() {
        val defect = viewModel.newDefect.apply { description = descriptionEdit.textValue.trim() }
        // A description and a latitude are required; the photo is optional.
        if (defect.description.isNullOrEmpty() || defect.latitude == null) return showToast(R.string.defect_incomplete)
        // Taken on the main thread, before the background work starts.
        val activity = activity
        thread {
            val photo = defect.photoPath?.let { path ->
                runCatching { appContext.contentResolver.openInputStream(Uri.parse(path))!!.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) } }.getOrNull()
            }
            val body = JSONObject().put("client", c.defectClient).put("description", defect.description)
                .put("latitude", defect.latitude).put("longitude", defect.longitude).put("photo", photo)
            requestJson("POST", "${c.clientBaseUrl}defects", body, activity) { answer ->
                val ok = answer?.optBoolean("ok") == true
                showToast(if (ok) R.string.sent else R.string.send_failed)
                if (!ok) return@requestJson
                // Only success clears the draft and the fields; on failure everything stays for
                // another send.
                viewModel.newDefect = Defect()
                descriptionEdit.textValue = ""
                locationEdit.textValue = ""
                photoEdit.textValue = ""
                showData()
            }
        }
    }
}
