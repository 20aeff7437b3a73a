/*
 * Room queries for the storedUser table: rows are saved with replacement on the same userID,
 * fetched whole or deleted by ID, and listed as ID-account-host summaries.
 */
package org.solnevik.beringia.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.solnevik.beringia.entity.KnownUser

@Dao
interface StoredUserDao {

	@Query("SELECT userID, account, host FROM storedUser")
	fun getKnownUsers(): List<KnownUser>

	/**
	 * Rows whose accessToken is null never match, because SQL equality with NULL is never true.
	 */
	@Query("SELECT userID, account, host FROM storedUser WHERE accessToken = :accessToken")
	fun getKnownUsersByToken(accessToken: String): List<KnownUser>

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun insertReplaceOne(storedUser: StoredUser)

	@Query("SELECT * FROM storedUser WHERE userID = :userID")
	fun getStoredUser(userID: String): StoredUser?

	@Query("DELETE FROM storedUser WHERE userID = :userID")
	fun deleteByID(userID: String)
}
