/*
 * A Room database for the pending and cached tables, shared as one lazily built instance.
 */
package ir.lannerel.manager

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Pending::class, Cached::class], version = 1, exportSchema = false)
abstract class LocalDb : RoomDatabase() {
    abstract fun dao(): LocalDao
    companion object {
        @Volatile private var instance: LocalDb? = null
        /**
         * The field is checked again inside the lock, so concurrent first calls build only one
         * database; applicationContext keeps no activity alive.
         */
        fun get(context: Context): LocalDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, LocalDb::class.java, "school.db").build().also { instance = it }
        }
    }
}
