/*
 * Sets up the application process at startup. It records the app version, loads the config and
 * opens the database, from bundled assets or by importing feeds. It then configures logging and UI
 * defaults, push notifications, a notification channel, a daily background job and Mapbox. The
 * companion fields are filled here for the rest of the app to read, and config must be loaded
 * before the database because it decides the database source. Pushes either store a news item or
 * open MainActivity with deeplink or message extras.
 */
package cz.jalmevel.cityguide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.multidex.MultiDex
import androidx.startup.AppInitializer
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.processphoenix.ProcessPhoenix
import com.mapbox.mapboxsdk.Mapbox
import com.onesignal.OneSignal

import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.config.ConfigManager
import cz.jalmevel.cityguide.preparator.CityguideDatabase
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.repository.NewsRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.MessagesWorker
import cz.jalmevel.cityguide.utils.OneSignalHandler
import cz.jalmevel.cityguide.utils.ReleaseTree
import cz.jalmevel.et_kutils.BaseApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.html.utils.BlockConfig

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class App : BaseApp() {

    /**
     * These lateinit fields are only assigned in initialize, so reading one before that, or in the
     * ProcessPhoenix restart process where initialize returns early, throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var config: Config
        lateinit var database: CityguideDatabase
        lateinit var firebaseCrashlytics: FirebaseCrashlytics
    }

    override fun initialize() {
        super.initialize()

        // In the restart process none of the setup below runs, so nothing is registered or
        // initialized there.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }
        checkVersionUpgrade()
        config = ConfigManager.getConfigClass(this)
        // The assets database is used only when isRunningTest() is false, debug mode is off and
        // the config allows it. For example, with debugMode on it is false even if
        // config.useAssetsForDb is true.
        val useAssetsForDb = !isRunningTest() && !DevPrefs.debugMode && config.useAssetsForDb
        database = CityguideDatabase.getDatabase(applicationContext, useAssetsForDb)
        // Without the assets database the content comes from the feeds.
        if (!useAssetsForDb) CityguidePreparatorRepository.importFeeds(config.importDebugUrls + CityguidePrefs.getTestXmlUrls()) {}
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()

        Defaults.paddingLeft = 16.dp
        Defaults.paddingRight = 16.dp
        Defaults.paddingTop = 16.dp
        Defaults.paddingBottom = 16.dp

        // Dev and debug builds log everything through DebugTree, and other builds go through
        // ReleaseTree.
        Timber.plant(if (DevPrefs.isDevOrDebug()) Timber.DebugTree() else ReleaseTree())

        val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val oneSignalId = appInfo.metaData["onesignal_app_id"]
        // A missing meta-data key gives null, which is not equal to "none", so OneSignal still
        // starts. Only the literal value "none" turns push setup off.
        if (oneSignalId?.toString() != "none") {
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .setNotificationReceivedHandler {
                        // A received push carrying a non-blank "jsonItem" string is parsed and
                        // stored as a news item, and malformed JSON is silently dropped.
                        val aData = it.payload.additionalData.optString("jsonItem")
                        if (aData != null && aData.isNotBlank()) {
                            try {
                                val json = JSONObject(aData)
                                NewsRepository.addNewsItem(json)
                            } catch (ignore: JSONException) {
                            }
                        }
                    }
                    .setNotificationOpenedHandler { result ->
                        val aData = result.notification.payload.additionalData
                        val jItem = aData?.optString("jsonItem")
                        if (aData != null) {
                            // If "guid" is absent, optString returns "" and toLong throws, so the
                            // id falls back to "id" inside jsonItem, and then to 0. For example,
                            // guid "" with jsonItem {"id":42} gives 42.
                            val guid = try {
                                aData.optString("guid").toLong()
                            } catch (e: Exception) {
                                if (jItem != null && jItem.isNotBlank()) {
                                    try {
                                        val json = JSONObject(jItem)
                                        json.optLong("id")
                                    } catch (ignore: JSONException) {
                                        0L
                                    }
                                } else { 0L }
                            }
                            // When the payload has no itemType, -1 is sent.
                            val type = aData.optInt("itemType", -1)
                            val url = aData.optString("url", null)
                            // A deeplink opens only for a positive guid or a present url.
                            // Otherwise the push title and body are shown as a plain message.
                            if (guid > 0 || url != null) {
                                startActivity(Intent(this, MainActivity::class.java).apply {
                                    // The activity is started from the Application context, not
                                    // from an Activity, so it needs its own task.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    putExtra(DEEPLINK_ITEM_GUID, guid)
                                    putExtra(DEEPLINK_ITEM_TYPE, type)
                                    putExtra(DEEPLINK_ITEM_URL, url)
                                })
                            } else {
                                showSimpleMsg(result.notification.payload.title, result.notification.payload.body)
                            }
                        } else {
                            showSimpleMsg(result.notification.payload.title, result.notification.payload.body)
                        }
                    }
                    .init()
            OneSignal.setLocationShared(false)
            OneSignalHandler.handleOnAppStart()
        }

        BlockConfig.run {
            lineSpacing = 1.5f
            textColor = Defaults.textColor
        }

        CityguidePrefs.saveLastLaunched()
        // ShowNotifRunnable posts on this channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("Geofence_channel", getString(R.string.geofence_channel), NotificationManager.IMPORTANCE_DEFAULT))
        // what work-runtime's manifest provider does where manifests are merged
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
        // This has to come after the WorkManager initialization above, because
        // WorkManager.getInstance() fails if WorkManager has not been initialized.
        registerMessageWorker()

        Mapbox.getInstance(appContext, c.mapBoxApiKey)
    }

    private fun checkVersionUpgrade() {
        // Runs versionUpgrade when no version is stored or the stored one is not 1, with
        // isFirstRun true only when nothing is stored. For example, a stored 0 gives
        // versionUpgrade(0, 1, false). The version is then saved on every launch.
        if (CityguidePrefs.getLastVersion() == null || CityguidePrefs.getLastVersion()!! != 1) {
            versionUpgrade(CityguidePrefs.getLastVersion(), 1, CityguidePrefs.getLastVersion() == null)
        }
        CityguidePrefs.setLastVersion()
    }

    fun versionUpgrade(oldVersionCode: Int?, newVersionCode: Int, isFirstRun: Boolean) {
    }

    /**
     * Opens MainActivity in a new task with the title and body as extras.
     */
    fun showSimpleMsg(title: String, message: String) {
        startActivity(Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(DEEPLINK_ITEM_TITLE, title)
            putExtra(DEEPLINK_ITEM_BODY, message)
        })
    }

    /**
     * Holds the result of the enqueue. Once it is non-null in this process, later calls only
     * refresh the last planned update time.
     */
    var messageOperation: Operation? = null

    fun registerMessageWorker() {
        Timber.i("Registering silent update(${messageOperation == null})")
        CityguidePrefs.setLastPlannedUpdate()
        if (messageOperation == null) {
            // The unique name with REPLACE keeps a single "messageWorker" job, replaced on each
            // registration. It runs every 24 hours and only with a connected network.
            messageOperation = WorkManager.getInstance().enqueueUniquePeriodicWork("messageWorker", ExistingPeriodicWorkPolicy.REPLACE, PeriodicWorkRequest.Builder(MessagesWorker::class.java, 24, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag("messageWorker")
                    .build())
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed right after the base context is attached, before any other startup
        // code runs.
        MultiDex.install(this)
    }
}
