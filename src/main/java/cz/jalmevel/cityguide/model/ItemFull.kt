/*
 * A Room result class that pairs an Item row with its attributes, contacts and dates, plus
 * in-memory fields that are filled in at run time and never stored by Room.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Ignore
import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Contact
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.utils.EditorItem

/**
 * An item with its attributes, contacts and dates.
 */
class ItemFull : Item() {
    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var attributes: List<Attribute> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var contacts: List<Contact> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var dates: List<Date> = emptyList()

    /** metres from the last location, set by the distance sort */
    @Ignore
    var distance: Float = Float.MAX_VALUE

    /** the section of an item made by the online editor */
    @Ignore
    var parentSectionBrief: SectionBrief? = null

    /** the online editor's record of this item */
    @Ignore
    var originaEditorItem: EditorItem? = null
}
