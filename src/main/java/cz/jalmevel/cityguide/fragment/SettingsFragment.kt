/*
 * Builds the settings list by walking c.settingsCategories in its own order and adding one block
 * for each known key; unknown keys add nothing. Notification switches come in three forms: the old
 * map and the new groups write string segments through tag, while the second new form reads and
 * writes bit indexes through OneSignalHandler.isNotifChecked and notifCheck. Every switch applies
 * its change at once through its listener. showData rebuilds the whole model, and addTestUrl
 * relies on that to list a newly stored URL.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.widget.CompoundButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.Notifications
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.preparator.Option
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityguide.widget.FilterRowWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Nastavení: jeden blok za každou položku `c.settingsCategories` (notifikace jako tagy
 * [OneSignalHandler], ladění, verze).
 */
class SettingsFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * The same edit widget is added on every rebuild, so text typed into it stays until addTestUrl
     * clears it.
     */
    private val testUrlEdit by lazy { W.getEditTextWidget(getString(R.string.test_feed_url), "") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.settings)
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        // Current segment values; when this is null, every string-segment switch starts off.
        val tags = OneSignalHandler.subscribedValueSegments
        c.settingsCategories.map.forEach { (name, data) ->
            when (name) {
                "notifikace" -> (data as? Map<*, *>)?.let { categories ->
                    model.add(W.detailHeaderWidget(R.string.notifications))
                    // In the old form the data maps a segment key to its title, and a switch is on
                    // only when the stored segment equals "1".
                    categories.forEach { (key, title) -> model.add(switch(title.toString(), tags?.get(key) == "1") { tag(key.toString(), it) }) }
                }
                "notifikace_new" -> (data as? Notifications)?.pushCategoryGroups?.filterNotNull()?.forEach { group ->
                    model.add(W.detailHeaderWidget(group.name ?: appContext.getString(R.string.notifications)))
                    group.pushCategories?.forEach { category ->
                        val id = category?.id ?: return@forEach
                        model.add(switch(category.name ?: id, tags?.get(id) == "1") { tag(id, it) })
                    }
                }
                "notifikace_new2" -> (data as? Notifications)?.pushCategoryGroupsNew?.filterNotNull()?.forEach { group ->
                    model.add(W.detailHeaderWidget(group.name ?: appContext.getString(R.string.notifications)))
                    group.pushCategories?.forEach { category ->
                        val bit = category?.bitIndex ?: return@forEach
                        model.add(switch(category.name ?: "", OneSignalHandler.isNotifChecked(bit)) { OneSignalHandler.notifCheck(bit, it) })
                    }
                }
                "debug" -> {
                    model.add(W.detailHeaderWidget(R.string.debug))
                    model.add(switch(appContext.getString(R.string.debug_mode), DevPrefs.debugMode) { DevPrefs.debugMode = it })
                    // Stored test URLs are listed as plain text above the input, in the order
                    // prefs return them.
                    CityguidePrefs.getTestXmlUrls().forEach { model.add(W.baseTextWidget(it)) }
                    model.add(testUrlEdit)
                    model.add(formButton(appContext.getString(R.string.add), sectionColor) { addTestUrl() })
                }
                "verze" -> {
                    model.add(W.detailHeaderWidget(R.string.version))
                    model.add(W.baseTextWidget(appVersion()))
                }
            }
        }
        w.adapter?.updateData(model)
    }

    /**
     * A segment holds "1" when on and "0" when off, so turning a switch off writes "0".
     */
    private fun tag(key: String, on: Boolean) = OneSignalHandler.subscribeStringSegment(key, if (on) "1" else "0")

    /** A row with a switch; [onChange] gets the new state. */
    private fun switch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) = FilterRowWidget(-1L, Option(), text).also { row ->
        row.text = text
        row.checked = checked
        row.tintColor = sectionColor
        row.onCheckedChanges = CompoundButton.OnCheckedChangeListener { _, on -> onChange(on) }
    }

    /** Keeps the test feed for the next starts and imports it now. */
    private fun addTestUrl() {
        val url = testUrlEdit.textValue.trim()
        // Empty or whitespace-only input stores and imports nothing.
        if (url.isEmpty()) return
        // The URL is stored and the list redrawn before the import starts, so the URL stays listed
        // even if the import fails.
        CityguidePrefs.addTestXmlUrl(url)
        testUrlEdit.textValue = ""
        showData()
        // The import reports through two callbacks, the first toasting success and the second
        // toasting failure.
        CityguidePreparatorRepository().importCustomUrl(url, requireActivity(), { _, _ -> showToast(R.string.feed_imported) }, { showToast(R.string.feed_import_failed) })
    }

    companion object {
        /** [guid]: the section that opened the settings; the blocks do not depend on it. */
        fun newInstance(guid: Long?) = SettingsFragment()
    }
}
