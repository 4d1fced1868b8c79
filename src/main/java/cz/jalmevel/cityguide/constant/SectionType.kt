package cz.jalmevel.cityguide.constant

/**
 * Section.type values. Any other value (0 in the feed) is an ordinary section.
 */
enum class SectionType(val value: Int) {
    /** groups its child sections under a heading */
    HEADER(1),
    /** a root tile on the dashboard */
    DASHBOARD(2),
    /** a root section in MainActivity's bottom navigation */
    TABBAR(3)
}
