package cz.jalmevel.cityguide.utils

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import java.util.Date

/**
 * The daily silent update: re-imports the feeds, then adds the items released since the last run
 * to the new-messages count.
 */
class MessagesWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val feeds = c.importDebugUrls + CityguidePrefs.getTestXmlUrls()
        if (feeds.map { CityguidePreparatorRepository.importFeed(it) }.any { it == null }) return Result.retry()
        val now = Date()
        val count = App.database.itemDao().countReleasedSince(CityguidePrefs.getLastMessageReleaseDate())
        CityguidePrefs.saveNewMessagesCount(CityguidePrefs.getNewMessagesCount() + count)
        CityguidePrefs.saveLastMessageReleaseDate(now)
        return Result.success()
    }
}
