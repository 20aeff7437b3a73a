/*
 * Builds the Room database for the library from StoredConnection and StoredUser tables.
 * getDatabase picks a file name from whether an open helper factory is supplied, then applies the
 * requested OpenBehavior before or during the build. Callers get their DAOs from the returned
 * instance.
 */
package org.solnevik.beringia.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import org.solnevik.beringia.BeringiaException

/**
 * Room database holding the stored connections and users.
 * A separate database file is used when a custom open helper factory is supplied.
 */
@Database(
    entities = [StoredConnection::class, StoredUser::class],
    version = 1,
    exportSchema = true
)
abstract class BeringiaDatabase : RoomDatabase() {

    abstract fun StoredConnectionDao(): StoredConnectionDao

    abstract fun StoredUserDao(): StoredUserDao
    companion object {

        internal fun getDatabase(context: Context, factory: SupportSQLiteOpenHelper.Factory?, openBehavior: OpenBehavior = OpenBehavior.STANDARD): BeringiaDatabase {
            // A non-null factory selects a different file name, so a database opened with a
            // factory and one opened without it never share a file.
            val dbName = getDatabaseName(factory != null)
            // FORCE_NEW removes the file before building, so the build that follows always starts
            // from an empty database.
            if (openBehavior == OpenBehavior.FORCE_NEW) {
                context.deleteDatabase(dbName)
            }
            val database = when (openBehavior) {
                OpenBehavior.STANDARD, OpenBehavior.FORCE_NEW ->
                    Room.databaseBuilder(context, BeringiaDatabase::class.java, dbName)
                        .openHelperFactory(factory).build()

                OpenBehavior.ON_ERROR_DESTROY_REBUILD ->
                    try {
                        Room.databaseBuilder(context, BeringiaDatabase::class.java, dbName)
                            .openHelperFactory(factory).fallbackToDestructiveMigration(true).build()
                    } catch (e: IllegalArgumentException) {
                        // The rebuild is tried once: if the first build throws
                        // IllegalArgumentException, the file is deleted and the same build runs
                        // again. A failed delete is reported as BeringiaException rather than
                        // retried, and any other exception type passes straight through.
                        val deleted = context.deleteDatabase(dbName)
                        if (!deleted) {
                            throw BeringiaException("Database file could not be deleted")
                        }
                        Room.databaseBuilder(context, BeringiaDatabase::class.java, dbName)
                            .openHelperFactory(factory).fallbackToDestructiveMigration(true).build()
                    }
            }
            return database
        }

        private fun getDatabaseName(encrypted: Boolean): String {
            return if (encrypted) "beringia_db_enc" else "beringia_db"
        }
    }

}
