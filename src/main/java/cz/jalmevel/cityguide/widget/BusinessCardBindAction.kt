/*
 * Fills a business card's thumbnail area when invoked, with either a text view of initials or two
 * stacked image views (an icon over an optional background icon). The branch depends on whether
 * the widget has an icon. Each branch shows its own views and hides the other branch's, so running
 * again on a reused view leaves only one kind visible.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.ignoreEvidencniCislo
import cz.jalmevel.cityguide.utils.ignoreTituls
import cz.jalmevel.et_kutils.visible
import java.util.Locale

internal class BusinessCardBindAction(private val root: View, private val widget: BusinessCardWidget): () -> Unit {

	override fun invoke() {
		if (widget.icon == null) {
			// Takes the first character of each space-separated word of the name, after
			// ignoreTituls and ignoreEvidencniCislo. Empty words from repeated spaces add nothing,
			// so "a  b" gives "ab". A missing card or name gives "".
			var inicials = widget.businessCard
					?.name
					?.ignoreTituls()
					?.ignoreEvidencniCislo()
					?.split(" ")
					?.fold("") { acc: String, s: String -> acc.plus(if(s.isNotEmpty()) s[0] else "") } ?: ""
			// Any card whose text contains "Ředitel" gets an empty initials view.
			if (widget.businessCard?.text?.contains("Ředitel") == true) inicials = ""
			widget.inicialsBgColor?.let {
				root.findViewById<TextView>(R.id.inicialsTextView).setBackgroundColor(it)
			}
			widget.inicialsTextColor?.let {
				root.findViewById<TextView>(R.id.inicialsTextView).setTextColor(it)
			}
			root.findViewById<TextView>(R.id.inicialsTextView).text = if (widget.allInicialsUpperCase) inicials.uppercase(Locale.getDefault()) else inicials
			root.findViewById<TextView>(R.id.inicialsTextView).visible(true)
			root.findViewById<AppCompatImageView>(R.id.imageThumb).visible(false)
			root.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)
		} else {
			// With no background icon URL, the background image is cleared so a reused view does
			// not keep an old drawable.
			c.iconBackgroundIconUrl?.let {
				root.findViewById<AppCompatImageView>(R.id.imageThumbBg).setPadding(c.iconBackgroundInset)
				root.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(Icon(it).drawable)
			} ?: run {
				root.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(null)
			}
			root.findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(c.iconInset)
			// The null check at the top makes this icon non-null here.
			root.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(widget.icon!!.drawable)
			root.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
			root.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(true)
			root.findViewById<TextView>(R.id.inicialsTextView).visible(false)
		}
	}
}
