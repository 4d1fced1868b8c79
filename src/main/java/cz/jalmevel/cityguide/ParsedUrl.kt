package cz.jalmevel.cityguide

import android.net.UrlQuerySanitizer

/**
 * Url rozložená [SchemeHandler.parseUrl].
 */
class ParsedUrl(val orig: String, val scheme: String?, val authority: String?, val params: UrlQuerySanitizer)
