/*
 * A Room database over the feed tables. replace writes a whole parsed feed, sections first and
 * their children after. getDatabase opens the single database file, optionally seeded from assets.
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.model.SectionFull

@Database(
    entities = [Section::class, Control::class, Option::class, Item::class, Attribute::class, Contact::class, Date::class],
    version = 1,
    exportSchema = false)
/**
 * TypeConvertors is the only registered converter class, so it has to map the non-primitive
 * columns such as java.util.Date and StringPath.
 */
@TypeConverters(TypeConvertors::class)
abstract class CityguideDatabase : RoomDatabase() {
    abstract fun sectionDao(): SectionDao
    abstract fun itemDao(): ItemDao

    /**
     * Stores [sections] with their controls and items in one transaction. A row with the same
     * guid is replaced together with everything under it.
     */
    fun replace(sections: List<SectionFull>) = runInTransaction {
        // Order matters here. A section row must exist before the controls and items that
        // reference its guid. A control must be inserted before its options so that its generated
        // id is known.
        sections.forEach { section ->
            sectionDao().insertSection(section)
            section.controls.forEach { control ->
                control.sectionGuid = section.guid
                val id = sectionDao().insertControl(control)
                sectionDao().insertOptions(control.options.onEach { it.controlId = id })
            }
            section.items.forEach { itemDao().insertFull(it.apply { sectionGuid = section.guid }) }
        }
    }

    companion object {
        private const val NAME = "cityguide.db"

        /**
         * The app's database file; with [useAssets] a new file starts as a copy of assets/cityguide.db.
         */
        fun getDatabase(context: Context, useAssets: Boolean): CityguideDatabase =
            Room.databaseBuilder(context, CityguideDatabase::class.java, NAME)
                .apply { if (useAssets) createFromAsset(NAME) }
                .build()
    }
}
