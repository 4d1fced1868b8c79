/*
 * Text row whose links all go through LinkSpan. bind marks the links, either the whole text for
 * url or whatever Linkify finds, and then swaps each URLSpan for a LinkSpan. A tap classifies the
 * target and offers it to onLinkClick. If that doesn't handle it, web targets open in a custom tab
 * and anything else opens with a view intent.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/**
 * Text s odkazy (web, e-mail, telefon); webové odkazy se otevírají v custom tabu barvy [toolbarColor].
 */
class TextWidgetWithChromeTab : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_text_chrome_tab

    var text: String? = null

    /**
     * Je-li zadáno, je celý text odkazem na tuto adresu.
     */
    var url: String? = null
    /**
     * Resolved to actual colors from the application context when the widget is created, unlike
     * textColorRes, which stays a resource id until bind.
     */
    var linkColor: Int = getETColor(appContext, R.color.colorAccent)
    var toolbarColor: Int = getETColor(appContext, R.color.colorPrimary)
    var textSizePx: Float = DisplayUtils.spToPx(16f)
    @ColorRes
    var textColorRes: Int = Defaults.textColor
    var linespacingMultiplier: Float = 1f

    /**
     * Klik na odkaz: (url, typ odkazu podle [Linkify], např. [Linkify.PHONE_NUMBERS]); true = obslouženo,
     * jinak se odkaz otevře sám.
     */
    var onLinkClick: ((String, Int) -> Boolean)? = null

    override fun bind(holder: DynamicViewHolder) {
        val textView = holder.itemView.findViewById<TextView>(R.id.widgetTextView)
        val spannable = SpannableString(text ?: "")
        if (url != null) {
            spannable.setSpan(URLSpan(url), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        }
        // Each span is replaced over the same range, so taps reach LinkSpan.onClick instead of
        // URLSpan's own handling; span.url keeps the target, for example Linkify's tel: or mailto:
        // forms.
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            spannable.setSpan(LinkSpan(span.url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
        // Without LinkMovementMethod, clickable spans don't receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setLinkTextColor(linkColor)
        textView.setTextColor(getETColor(textView.context, textColorRes))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        // No extra spacing is added, only the multiplier, so 1.5 gives one and a half line
        // heights.
        textView.setLineSpacing(0f, linespacingMultiplier)
    }

    private inner class LinkSpan(private val target: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            // The type comes from the prefix: "tel:777123456" gives PHONE_NUMBERS, "mailto:..."
            // gives EMAIL_ADDRESSES, and anything else gives WEB_URLS.
            val type = when {
                target.startsWith("tel:") -> Linkify.PHONE_NUMBERS
                target.startsWith("mailto:") -> Linkify.EMAIL_ADDRESSES
                else -> Linkify.WEB_URLS
            }
            // onLinkClick is read at tap time, and a result of true ends handling here.
            if (onLinkClick?.invoke(target, type) == true) return
            // Only web targets starting with http go to a custom tab, and the context is passed
            // only if it is an Activity, else null; a web-typed target without http falls through
            // to the view intent.
            if (type == Linkify.WEB_URLS && target.startsWith("http")) {
                ChromeTabUtils.launch(target, toolbarColor, widget.context as? Activity)
            } else {
                // Email, phone and other targets open through IntentUtils.startSafe with
                // ACTION_VIEW on the parsed URI.
                IntentUtils.startSafe(widget.context, Intent(Intent.ACTION_VIEW, Uri.parse(target)))
            }
        }
    }
}
