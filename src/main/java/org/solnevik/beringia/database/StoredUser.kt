/*
 * Room entity for one stored user, keyed by userID; accessToken defaults to null.
 */
package org.solnevik.beringia.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class StoredUser(
	@PrimaryKey val userID: String,
	val account: String,
	val host: String,
	val accessToken: String? = null,
	val connectionID: String
)
