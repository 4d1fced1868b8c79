/*
 * Czech locale, used for case conversion such as lowercasing filter tags.
 */
package cz.jalmevel.cityguide

import java.util.Locale

val LOCALE = Locale("cs", "CZ")
