/*
 * Click listener that starts an SMS intent built from an SMS_PAYMENT value's phone and text,
 * launched through startSafe on the widget model with the detail fragment as host.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlin.jvm.internal.Ref

/**
 * Values are fixed at construction, and each click builds a fresh intent, so every tap starts one.
 */
class AttributeSmsSender(
    private val sms: SMSInfo,
    private val attribute: Attribute,
    private val model: MyDynamicWidgetListModel,
    private val fragment: DetailFragment,
    private val item: ItemFull,
    private val mainImage: Ref.ObjectRef<*>,
    private val poiItems: List<*>?
) : View.OnClickListener {
    override fun onClick(it: View) {
        // Missing text or phone is passed as an empty string, so the SMS intent is still started
        // with whatever is present.
        model.startSafe(fragment, IntentUtils.sendSms(sms.text ?: "", sms.phone ?: ""))
    }
}
