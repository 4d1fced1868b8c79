/*
 * Room access to sections. Observable and blocking reads return SectionFull trees, and the insert
 * methods are called in order by CityguideDatabase.replace. The raw query lists every table as
 * observed, so its LiveData refreshes when any part of a section tree changes.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.sqlite.db.SupportSQLiteQuery
import cz.jalmevel.cityguide.model.SectionFull

@Dao
abstract class SectionDao {
    /** Sections selected by a [QueryHelper] query, with controls and items. */
    @Transaction
    @RawQuery(observedEntities = [Section::class, Control::class, Option::class, Item::class, Attribute::class, Contact::class, Date::class])
    abstract fun loadFullByQuery(query: SupportSQLiteQuery): LiveData<List<SectionFull>>

    /** The section [guid] with its header children and their children, without a recursive query. */
    fun loadFullPre21(guid: Long): LiveData<List<SectionFull>> = loadFullByQuery(QueryHelper.getSections(guid))

    @Transaction
    @Query("SELECT * FROM Section WHERE type = :type ORDER BY sortIndex")
    abstract fun loadFullByType(type: Int): LiveData<List<SectionFull>>

    /**
     * Blocking, and returns null when no section has that url. With no ORDER BY, LIMIT 1 picks an
     * unspecified row if several sections share the url.
     */
    @Query("SELECT * FROM Section WHERE url = :url LIMIT 1")
    abstract fun loadFullByUrl(url: String): SectionFull?

    @Transaction
    @Query("SELECT * FROM Section")
    abstract fun getSectionsWithFullContent(): List<SectionFull>

    /**
     * REPLACE on an existing guid deletes the old section row, and the cascade takes its controls
     * and items with it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSection(section: Section)

    /**
     * Returns the new row id, which becomes the control's id.
     */
    @Insert
    abstract fun insertControl(control: Control): Long

    @Insert
    abstract fun insertOptions(options: List<Option>)
}
