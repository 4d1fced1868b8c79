/*
 * Shows a business card row. The avatar is bound by BusinessCardBindAction from this widget's
 * fields, then the name and text views are bound. The marketplace subclass builds the card from a
 * contact and adds setter functions for the colours, whose names differ from the property setters.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/**
 * Name and text (position, contacts) of a business card.
 */
data class BusinessCard(val name: String?, val text: String?)

/**
 * Business card row: the avatar (initials, or [icon] when set, see [BusinessCardBindAction]), the
 * name and the text.
 */
open class BusinessCardWidget(idLong: Long = -1L, idString: String = idLong.toString()) :
        MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(idLong, idString) {

    override val viewLayoutId: Int = R.layout.widget_business_card

    var businessCard: BusinessCard? = null
    var icon: Icon? = null
    var inicialsBgColor: Int? = null
    var inicialsTextColor: Int? = null
    var allInicialsUpperCase: Boolean = true
    var nameTextColor: Int? = null
    var tintColor: Int? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        // Runs on every bind, before the text views, so the avatar always follows the current
        // fields.
        BusinessCardBindAction(holder.itemView, this).invoke()
        with(holder.itemView) {
            findViewById<TextView>(R.id.cardName).apply {
                text = businessCard?.name
                // A null colour leaves the view's current colour, which may be one left by another
                // card the recycled view showed.
                nameTextColor?.let { setTextColor(it) }
            }
            findViewById<TextView>(R.id.cardText).apply {
                text = businessCard?.text
                visible(!businessCard?.text.isNullOrBlank())
                // The card text takes tintColor as its colour.
                tintColor?.let { setTextColor(it) }
            }
        }
    }

    /**
     * Without an explicit hash the data class string is used, so cards with equal name and text
     * count as unchanged when diffing.
     */
    override fun getHash(): String? = hashForDiff ?: businessCard.toString()
}

/**
 * Business card of a marketplace contact; its text holds the contact's text, phone and e-mail.
 */
class MpBusinessCardWidget : BusinessCardWidget() {

    fun setBusinessCard(contact: MpContact) {
        // Blank and null parts are dropped. Example: text "Manager", a blank phone and an e-mail
        // give two lines, "Manager" then the e-mail.
        businessCard = BusinessCard(contact.name, listOfNotNull(contact.text, contact.phone, contact.email).filter { it.isNotBlank() }.joinToString("\n"))
    }

    fun setInicialsBgColor(color: Int) { inicialsBgColor = color }
    fun setInicialsTextColor(color: Int) { inicialsTextColor = color }
    fun setNameTextColor(color: Int) { nameTextColor = color }
    fun setTintColor(color: Int) { tintColor = color }
}
