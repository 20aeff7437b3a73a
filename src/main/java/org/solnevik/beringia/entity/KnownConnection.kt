package org.solnevik.beringia.entity

/**
 * Basic information about an app connection to Mastodon
 *
 * @property connectionID App connection ID
 * @property host The Mastodon instance the app is connected to
 */
data class KnownConnection(
	val connectionID: String,
	val host: String
)
