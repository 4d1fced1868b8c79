/*
 * Binds a comment's text into a card. The card background and text colour come from two fields
 * that start as the app's primary colour and white and can be changed before binding.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Comment
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * The id is passed to the base class both as a number and as its string form.
 */
class CommentWidget(id: Long): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {

	override val viewLayoutId: Int = R.layout.widget_comment
	var comment: Comment? = null
	var tintColor = getETColor(appContext, R.color.primaryEtColor)
	var backgroundColor = getETColor(appContext, R.color.white)

	override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
		val itemView = holder.itemView
		itemView.findViewById<MaterialCardView>(R.id.cardView).setCardBackgroundColor(backgroundColor)
		itemView.findViewById<TextView>(R.id.textView).setTextColor(tintColor)
		itemView.findViewById<TextView>(R.id.textView).text = comment?.text ?: "tetedaed asd asdgasd asd ashdas da sdagd ad ahd a da d ad asdh ashd abdjajd ajhd asjd asd asd as dasd as das das das"
	}

	/**
	 * The hash is the comment's updateDate, so it changes only when that date changes; it is null
	 * while there is no comment.
	 */
	override fun getHash(): String? {
		return comment?.updateDate
	}

}
