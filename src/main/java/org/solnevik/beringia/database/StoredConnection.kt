/*
 * Room entity for one connection, keyed by connectionID. Empty-string defaults fill the NOT NULL
 * columns, while accessToken and tokenCreatedAt start null.
 */
package org.solnevik.beringia.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class StoredConnection(
    @PrimaryKey val connectionID: String,
    val host: String,
    val clientID: String = "",
    val clientSecret: String = "",
    val redirectUri: String = "",
    var scope: String,
    var accessToken: String? = null,
    var tokenCreatedAt: Long? = null,
    var pkceState: String = "",
    var pkceCodeVerifier: String = ""
)
