package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable

/*
 * Tables of the feed data. Removing (or replacing) a row removes everything under it:
 * Section -> Control -> Option, Section -> Item -> Attribute, Contact, Date.
 */

/** A section (module) of the app; the columns are the ones QueryHelper's SQL names. */
@Entity
open class Section : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var iconId: Int? = null
    /** hex colour without '#' */
    var color: String? = null
    var sortIndex: Int = 0
    var subtitle: String? = null
    /** guid of the parent section */
    var sectionSection: Long? = null
    var title: String? = null
    /** [cz.jalmevel.cityguide.constant.SectionType] value */
    var type: Int = 0
    var url: String? = null
    var thumbnailPath: StringPath? = null
    var thumbnailUrl: String? = null
    var iconUrl: String? = null

    /**
     * Copies every column. SectionBrief.clone and SectionFull.updateFrom rely on it, so any new
     * column of Section must be added here too.
     */
    fun copyFrom(o: Section) {
        guid = o.guid; iconId = o.iconId; color = o.color; sortIndex = o.sortIndex; subtitle = o.subtitle
        sectionSection = o.sectionSection; title = o.title; type = o.type; url = o.url
        thumbnailPath = o.thumbnailPath; thumbnailUrl = o.thumbnailUrl; iconUrl = o.iconUrl
    }
}

/** A list control of a section ([cz.jalmevel.cityguide.constant.ControlType]). */
@Entity(
    foreignKeys = [ForeignKey(entity = Section::class, parentColumns = ["guid"], childColumns = ["sectionGuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("sectionGuid")])
open class Control : Serializable {
    /**
     * A value of 0 counts as unset, so each insert gets a new id. CityguideDatabase.replace then
     * writes that id into the options' controlId.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var sectionGuid: Long = 0
    var type: Int = 0
    var value: String? = null
    var url: String? = null
}

/** A choice of a control: a filter tag or a sort order ([cz.jalmevel.cityguide.constant.OptionType]). */
@Entity(
    foreignKeys = [ForeignKey(entity = Control::class, parentColumns = ["id"], childColumns = ["controlId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("controlId")])
class Option : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var controlId: Long = 0
    var name: String? = null
    /**
     * This column is non-null; FeedParser stores an empty string when the feed gives no value.
     */
    var value: String = ""
    var type: Int = 0
    var iconUrl: String? = null
    /** "and" joins the tags of this filter with AND, anything else with OR */
    var iosPredicate: String? = null
    var sortIndex: Int = 0
}

/** An item (entry) of a section. */
@Entity(
    foreignKeys = [ForeignKey(entity = Section::class, parentColumns = ["guid"], childColumns = ["sectionGuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("sectionGuid")])
/**
 * Open so that ItemFull can add its relations. The guid comes from the feed, and replacing an item
 * deletes its old attributes, contacts and dates through the cascade.
 */
open class Item : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var sectionGuid: Long = 0
    var title: String? = null
    var subtitle: String? = null
    var text: String? = null
    var textHtml: String? = null
    /** text as block JSON */
    var textBlocks: String? = null
    /** searched text; null searches title and subtitle */
    var searchText: String? = null
    var place: String? = null
    /** opening hours */
    var time: String? = null
    var url: String? = null
    var iconUrl: String? = null
    var iconId: Int? = null
    /** hex colour without '#' */
    var color: String? = null
    var thumbnailPath: StringPath? = null
    var thumbnailUrl: String? = null
    /**
     * Coordinates are Float values read with toFloat by FeedParser; either one stays null when the
     * feed omits it.
     */
    var latitude: Float? = null
    var longitude: Float? = null
    /**
     * Fully qualified because the Date entity in this package shadows java.util.Date. It is stored
     * through the registered type converters.
     */
    var releaseDate: java.util.Date? = null
    var hidden: Boolean? = null
}

/** A typed value of an item ([cz.jalmevel.cityguide.constant.AttributeType]). */
@Entity(
    foreignKeys = [ForeignKey(entity = Item::class, parentColumns = ["guid"], childColumns = ["itemGuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("itemGuid")])
class Attribute : Serializable {
    @PrimaryKey(autoGenerate = true)
    var guid: Long = 0
    var itemGuid: Long = 0
    var type: Int = 0
    var value: String? = null
    var text: String? = null
    var url: String? = null
    /** the downloaded file */
    var path: StringPath? = null
}

/** A contact of an item; type 1 phone, 2 e-mail, 3 web. */
@Entity(
    foreignKeys = [ForeignKey(entity = Item::class, parentColumns = ["guid"], childColumns = ["itemGuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("itemGuid")])
class Contact : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var itemGuid: Long = 0
    var type: Int = 0
    var title: String? = null
    var value: String? = null
}

/** A term of an item (event); no end means the start day or time only. */
@Entity(
    foreignKeys = [ForeignKey(entity = Item::class, parentColumns = ["guid"], childColumns = ["itemGuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("itemGuid")])
/**
 * Shares its simple name with java.util.Date, so code in this package that needs the JDK type must
 * qualify it.
 */
class Date : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var itemGuid: Long = 0
    var startDate: java.util.Date? = null
    var endDate: java.util.Date? = null
}
