/*
 * Parses the feed XML into SectionFull trees in one forward pass with a pull parser. Each start
 * tag becomes an entity whose fields come from that tag's XML attributes. The parser remembers the
 * last section and the currently open control and item, and nested options, attributes, contacts
 * and dates attach to them. Type fields accept either a number or an enum entry name, and dates
 * use one of two patterns chosen by length. Any unexpected structure or value throws, and the
 * importer catches it.
 */
package cz.jalmevel.cityguide.preparator

import android.util.Xml
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_importer.data.type.StringPath
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads a data feed: plain XML whose XML attributes are the fields of the tables.
 *
 * ```
 * <feed>
 *   <section guid="10" title="Akce" subtitle="" type="0" color="dc453a" sectionSection="1"
 *            url="cityguide://events" iconUrl="assets://calendar" iconId="" sortIndex="3"
 *            thumbnailUrl="https://…/a.jpg" thumbnailPath="https://…/a.jpg">
 *     <control type="FILTER" value="{json settings}" url="">
 *       <option name="Sport" value="sport" type="FIRST_LEVEL_FILTER" iconUrl="" iosPredicate="" sortIndex="1"/>
 *     </control>
 *     <item guid="1001" title="" subtitle="" text="" textHtml="" textBlocks="" searchText="" place=""
 *           time="" url="" iconUrl="" iconId="" color="" thumbnailUrl="" thumbnailPath=""
 *           latitude="50.77" longitude="15.05" releaseDate="2024-05-01T08:00" hidden="false">
 *       <attribute type="TAG" value="sport" text="" url="" path=""/>
 *       <contact type="1" title="Pokladna" value="+420 123 456 789"/>
 *       <date start="2024-05-01T10:00" end="2024-05-01T12:00"/>
 *     </item>
 *   </section>
 * </feed>
 * ```
 * - Sections are flat; `sectionSection` is the guid of the parent section. `guid` of a section
 *   and of an item is required, every other field is optional.
 * - `type` of section, control, option and attribute is the number or the name of the
 *   SectionType (0 = ordinary section), ControlType, OptionType or AttributeType entry.
 *   Contact types: 1 phone, 2 e-mail, 3 web.
 * - Dates are local time `yyyy-MM-dd'T'HH:mm`, or `yyyy-MM-dd` for a whole day.
 * - `thumbnailPath` and `path` name a file (an http(s) url is downloaded on import).
 * - Importing a feed replaces its sections, together with their controls and items, and the
 *   items of the same guids.
 */
object FeedParser {

    /**
     * These name-to-value lookups are built once, so a type written as an enum entry name resolves
     * to the same number as writing its value.
     */
    private val sectionTypes = SectionType.values().associate { it.name to it.value }
    private val controlTypes = ControlType.values().associate { it.name to it.value }
    private val optionTypes = OptionType.values().associate { it.name to it.value }
    private val attributeTypes = AttributeType.values().associate { it.name to it.value }

    /** Throws on malformed XML or a bad value. */
    fun parse(input: InputStream): CityguidePreparatorResponse {
        val parser = Xml.newPullParser().apply { setInput(input, null) }
        val sections = mutableListOf<SectionFull>()
        // control and item hold the elements that are currently open. They are cleared at their
        // end tags, so a later option or attribute outside them throws instead of attaching to the
        // previous one.
        var control: ControlFull? = null
        var item: ItemFull? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // End tags are handled before the START_TAG filter below, which would otherwise skip
            // them.
            if (parser.eventType == XmlPullParser.END_TAG) {
                when (parser.name) {
                    "control" -> control = null
                    "item" -> item = null
                }
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Empty attribute values are dropped, so a field written as "" reads as absent. For
            // example, iconId="" gives null instead of a NumberFormatException from toInt.
            val a = (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
                .filterValues { it.isNotEmpty() }
            // Sections are flat, so a child element always belongs to the last section seen, even
            // after that section's end tag.
            val section = sections.lastOrNull()
            when (parser.name) {
                "section" -> sections += SectionFull().apply {
                    // getValue throws NoSuchElementException when guid is missing or empty, and
                    // toLong throws on non-numeric text; either one ends the parse.
                    guid = a.getValue("guid").toLong()
                    iconId = a["iconId"]?.toInt()
                    color = a["color"]
                    sortIndex = a["sortIndex"]?.toInt() ?: 0
                    subtitle = a["subtitle"]
                    sectionSection = a["sectionSection"]?.toLong()
                    title = a["title"]
                    type = type(a["type"], sectionTypes)
                    url = a["url"]
                    thumbnailPath = a["thumbnailPath"]?.let { StringPath(it) }
                    thumbnailUrl = a["thumbnailUrl"]
                    iconUrl = a["iconUrl"]
                }
                "control" -> control = ControlFull().apply {
                    type = type(a["type"], controlTypes)
                    value = a["value"]
                    url = a["url"]
                    // The control is added to its section at its start tag. Options read later are
                    // appended to this same object through the control variable.
                    section(parser, section).controls += this
                }
                "option" -> (control ?: throw XmlPullParserException("option outside control")).options += Option().apply {
                    name = a["name"]
                    value = a["value"] ?: ""
                    type = type(a["type"], optionTypes)
                    iconUrl = a["iconUrl"]
                    iosPredicate = a["iosPredicate"]
                    sortIndex = a["sortIndex"]?.toInt() ?: 0
                }
                "item" -> item = ItemFull().apply {
                    guid = a.getValue("guid").toLong()
                    title = a["title"]
                    subtitle = a["subtitle"]
                    text = a["text"]
                    textHtml = a["textHtml"]
                    textBlocks = a["textBlocks"]
                    searchText = a["searchText"]
                    place = a["place"]
                    time = a["time"]
                    url = a["url"]
                    iconUrl = a["iconUrl"]
                    iconId = a["iconId"]?.toInt()
                    color = a["color"]
                    thumbnailPath = a["thumbnailPath"]?.let { StringPath(it) }
                    thumbnailUrl = a["thumbnailUrl"]
                    latitude = a["latitude"]?.toFloat()
                    longitude = a["longitude"]?.toFloat()
                    releaseDate = date(a["releaseDate"])
                    hidden = a["hidden"]?.toBoolean()
                    // Like a control, the item joins its section right away and collects
                    // attributes, contacts and dates until its end tag.
                    section(parser, section).items += this
                }
                "attribute" -> item(parser, item).attributes += Attribute().apply {
                    type = type(a["type"], attributeTypes)
                    value = a["value"]
                    text = a["text"]
                    url = a["url"]
                    path = a["path"]?.let { StringPath(it) }
                }
                "contact" -> item(parser, item).contacts += Contact().apply {
                    // Contact type must be numeric: there is no name lookup here, and toInt throws
                    // on anything else.
                    type = a["type"]?.toInt() ?: 0
                    title = a["title"]
                    value = a["value"]
                }
                "date" -> item(parser, item).dates += Date().apply {
                    startDate = date(a["start"])
                    endDate = date(a["end"])
                }
            }
        }
        return CityguidePreparatorResponse(sections)
    }

    private fun section(parser: XmlPullParser, section: SectionFull?) =
        section ?: throw XmlPullParserException("${parser.name} outside section", parser, null)

    private fun item(parser: XmlPullParser, item: ItemFull?) =
        item ?: throw XmlPullParserException("${parser.name} outside item", parser, null)

    /**
     * A number is taken as it is; otherwise the name is looked up, and an absent value gives 0.
     * For example, type="3" gives 3, type="TAG" gives attributeTypes["TAG"], and an unknown name
     * throws.
     */
    private fun type(value: String?, names: Map<String, Int>): Int =
        value?.let { it.toIntOrNull() ?: names[it] ?: throw XmlPullParserException("unknown type $it") } ?: 0

    private fun date(value: String?): java.util.Date? = value?.let {
        // More than 10 characters means date and time. "2024-05-01T10:00" (16 characters) uses the
        // first pattern, and "2024-05-01" (10 characters) uses the second, giving local midnight.
        // A new formatter is made on each call, so none is shared between threads. Text that does
        // not match throws ParseException.
        SimpleDateFormat(if (it.length > 10) "yyyy-MM-dd'T'HH:mm" else "yyyy-MM-dd", Locale.US).parse(it)
    }
}
