/*
 * Describes an app connection to a Mastodon instance. Instances are built only through create,
 * which makes sure the requested scope includes READ.ACCOUNTS.
 */
package org.solnevik.beringia.entity

import social.bigbone.api.Scope
import java.util.UUID

/**
 * Data about a connection, as described in the data structure
 * of this app.
 *
 * @property mastodonHost The domain name of the mastodon instance
 * @property scope All data scopes that Beringia will request
 */
class ConnectionData private constructor(
	val mastodonHost: String,
	val scope: Scope,
	val appName: String,
	val appWebsite: String? = null,
	val redirectUri: String = REDIRECT_URI
) {
	/**
	 * Computed on every access as a name-based (MD5, version 3) UUID of host, app name and
	 * website, so equal inputs always give the same ID; a null website is embedded as "null".
	 */
	val uuid: String
		get() =
			"beringia~$mastodonHost~$appName~$appWebsite".toByteArray().let{
				UUID.nameUUIDFromBytes(it).toString()
			}

	companion object {
		const val REDIRECT_URI = "beringia://oauth/callback"

		fun create(
			mastodonHost: String,
			scope: Scope,
			appName: String,
			appWebsite: String? = null,
			redirectUri: String = REDIRECT_URI,
		) = ConnectionData(
			mastodonHost,
			if (scope.contains(Scope.READ.ACCOUNTS)) scope
			else Scope.fromString("$scope ${Scope.READ.ACCOUNTS.name}"),
			appName, appWebsite, redirectUri
		)
	}
}
