/*
 * Room access to items. The observable queries return ItemFull with its child lists, and
 * insertFull writes one item tree. Reads are wrapped in @Transaction because each ItemFull needs
 * extra queries for its attributes, contacts and dates.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cz.jalmevel.cityguide.model.ItemFull

@Dao
abstract class ItemDao {
    @Transaction
    @Query("SELECT * FROM Item WHERE sectionGuid = :sectionGuid")
    abstract fun loadBySectionGuid(sectionGuid: Long): LiveData<List<ItemFull>>

    @Transaction
    @Query("SELECT * FROM Item WHERE guid IN (:guids)")
    abstract fun loadByGuids(guids: List<Long>): LiveData<List<ItemFull>>

    /** Items whose url is one of [urls]. */
    @Transaction
    @Query("SELECT * FROM Item WHERE url IN (:urls)")
    abstract fun loadByUrls(urls: List<String>): LiveData<List<ItemFull>>

    /** Items with a release date, newest first. */
    @Transaction
    @Query("SELECT * FROM Item WHERE releaseDate IS NOT NULL ORDER BY releaseDate DESC")
    abstract fun loadReleased(): LiveData<List<ItemFull>>

    /**
     * Returns a plain Int, so it runs synchronously. It must be called off the main thread, since
     * getDatabase does not allow main-thread queries.
     */
    @Query("SELECT COUNT(*) FROM Item WHERE releaseDate > :since")
    abstract fun countReleasedSince(since: java.util.Date): Int

    /** Items whose title, subtitle, search text or text contains [text] (case-insensitive for ASCII). */
    @Transaction
    @Query("SELECT * FROM Item WHERE title LIKE '%' || :text || '%' OR subtitle LIKE '%' || :text || '%' OR searchText LIKE '%' || :text || '%' OR text LIKE '%' || :text || '%'")
    abstract fun search(text: String): LiveData<List<ItemFull>>

    /**
     * REPLACE first deletes an existing row with the same guid, and the foreign-key cascade
     * removes that row's children. This keeps insertFull from piling up old attributes, contacts
     * and dates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertItem(item: Item)

    @Insert
    abstract fun insertAttributes(attributes: List<Attribute>)

    @Insert
    abstract fun insertContacts(contacts: List<Contact>)

    @Insert
    abstract fun insertDates(dates: List<Date>)

    /** Stores [item] with its attributes, contacts and dates, replacing an item of the same guid. */
    @Transaction
    open fun insertFull(item: ItemFull) {
        insertItem(item)
        // itemGuid is set before the insert because parsed children arrive without it. The item
        // itself is inserted first so the foreign key is satisfied.
        insertAttributes(item.attributes.onEach { it.itemGuid = item.guid })
        insertContacts(item.contacts.onEach { it.itemGuid = item.guid })
        insertDates(item.dates.onEach { it.itemGuid = item.guid })
    }
}
