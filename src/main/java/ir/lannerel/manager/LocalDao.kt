/*
 * Room queries over two tables: a pending queue read per owner, and a key-value cache of string
 * payloads.
 */
package ir.lannerel.manager

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao interface LocalDao {
    /**
     * Ordering by rowid returns an owner's items in the order they were inserted.
     */
    @Query("SELECT * FROM pending WHERE owner = :owner ORDER BY rowid") suspend fun pending(owner: String): List<Pending>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(item: Pending)
    @Query("DELETE FROM pending WHERE id = :id") suspend fun remove(id: String)
    /**
     * Returns null when no row has this key.
     */
    @Query("SELECT * FROM cached WHERE `key` = :key") suspend fun cached(key: String): Cached?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun cache(item: Cached)
    // پاک‌سازی کش داده‌های سرور (صف معلق دست‌نخورده می‌ماند)
    @Query("DELETE FROM cached") suspend fun clearCache()
    // پاک‌سازی کامل صف معلق
    @Query("DELETE FROM pending") suspend fun clearPending()
}
