/*
 * Exposes the current configuration as c, read from App.config on every access rather than cached,
 * and names the intent extras that MainActivity.handleDeeplink looks up.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.config.Config

/**
 * Konfigurace aplikace (nastaví ji [App.initialize]).
 */
val c: Config get() = App.config

// Extra klíče intentu, kterým notifikace otevírají MainActivity
const val DEEPLINK_ITEM_GUID = "DEEPLINK_ITEM_GUID"
const val DEEPLINK_ITEM_TYPE = "DEEPLINK_ITEM_TYPE"
const val DEEPLINK_ITEM_URL = "DEEPLINK_ITEM_URL"
const val DEEPLINK_ITEM_TITLE = "DEEPLINK_ITEM_TITLE"
const val DEEPLINK_ITEM_BODY = "DEEPLINK_ITEM_BODY"
