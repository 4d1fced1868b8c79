/*
 * Maps each attribute kind to the integer code found in Attribute.type. Code compares against
 * value, as FilterPrefs.shouldShow does with TAG.value, 1.
 */
package cz.jalmevel.cityguide.constant

/**
 * Attribute.type values.
 */
enum class AttributeType(val value: Int) {
    TAG(1),
    SLIDER_IMAGE(2),
    ONLINE_IMAGE(3),
    GPX(4),
    ATTACHMENT_PDF(5),
    FILE_ONLINE(6),
    ACTION_BUTTON(7),
    BOOKING(8),
    BUSINESS_CARD(9),
    CONTACT_PHONE(10),
    CONTACT_EMAIL(11),
    CONTACT_WEB(12),
    CONTACT_DATOVA_SCHRANKA(13),
    EVENT_HIGHLIGHTED(14),
    EVENT_IMPORTANT(15),
    ITEM_EVENTS(16),
    POIS(17),
    MAP_CONTAINER(18),
    PARKING(19),
    PARKING_FREE_SPOTS(20),
    BUS_DIRECTION(21),
    PROMO_CODE(22),
    QR_CODE(23),
    SMS_PAYMENT(24),
    RATING(25),
    ET_GUID_STRING(26),
    DEFECT_COMMENT(27)
}
