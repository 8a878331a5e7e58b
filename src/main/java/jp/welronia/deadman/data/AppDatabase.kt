/*
 * Provides one process-wide Room database that holds message and recipient tables and is reached
 * through its two DAO accessors.
 */
package jp.welronia.deadman.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [MessageEntity::class, RecipientEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun recipientDao(): RecipientDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The database is built with the application context. A schema version change with
                // no migration drops and recreates the tables, which loses stored rows.
                Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "deadman_db",
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
