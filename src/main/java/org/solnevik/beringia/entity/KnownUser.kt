package org.solnevik.beringia.entity

/**
 * Basic information about a user stored inside the database
 * (of the database schema)
 *
 * @property userID The user id of the stored account
 * @property account The username of the stored account
 * @property host The mastodon instance the account is associated with
 */
data class KnownUser(
	val userID: String,
	val account: String,
	val host: String
)
