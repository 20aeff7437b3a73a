/*
 * Room queries for the storedConnection table: whole rows are saved by replacement, fetched by
 * connection ID or PKCE state, deleted by ID, and listed as ID-and-host pairs.
 */
package org.solnevik.beringia.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.solnevik.beringia.entity.KnownConnection

@Dao
interface StoredConnectionDao {

    @Query("SELECT connectionID, host FROM storedConnection")
    fun getKnownConnections(): List<KnownConnection>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertReplaceOne(storedConnection: StoredConnection)

    /**
     * Returns null when no row matches, and LIMIT 1 keeps the result to a single row.
     */
    @Query("SELECT * FROM storedConnection WHERE connectionID = :connectionID LIMIT 1")
    fun getByID(connectionID: String): StoredConnection?

    @Query("SELECT * FROM storedConnection WHERE pkceState = :pkceState LIMIT 1")
    fun getByState(pkceState: String): StoredConnection?

    @Query("DELETE FROM storedConnection WHERE connectionID = :connectionID")
    fun deleteByID(connectionID: String)
}
