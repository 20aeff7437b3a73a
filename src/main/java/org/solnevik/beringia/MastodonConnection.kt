/*
 * Connects an Android app to a Mastodon host through a BigBone MastodonClient, keeping app
 * registrations and user tokens in BeringiaDatabase. The Builder opens the database and chooses
 * one of two private constructors. One rebuilds a client from a stored connection and an optional
 * stored user. The other registers the app on the host when needed, gets an app token with the
 * client-credentials grant, verifies it and stores it. signInUser takes that second path with
 * fresh PKCE data, saves the PKCE state and verifier on the connection row, and opens the host's
 * OAuth authorization page, whose redirect is handled by ReceiveAccessTokenActivity.
 */
package org.solnevik.beringia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.sqlite.db.SupportSQLiteOpenHelper

import org.solnevik.beringia.database.BeringiaDatabase
import org.solnevik.beringia.database.OpenBehavior
import org.solnevik.beringia.database.StoredConnection
import org.solnevik.beringia.entity.ConnectionData
import org.solnevik.beringia.entity.KnownConnection
import org.solnevik.beringia.entity.KnownUser
import org.solnevik.beringia.entity.internal.Credentials
import org.solnevik.beringia.entity.internal.PKCEData

import social.bigbone.MastodonClient
import social.bigbone.api.entity.Token

/**
 * An active connection to a Mastodon host, possibly under a user account.
 */
class MastodonConnection {
    /**
     * An instance of MastodonAPI with access credentials, if any, initialized.
     */
    val client : MastodonClient

    /**
     * `true` if the [client] property is initialized to sign in at a user's account.
     */
    val isSignedIn: Boolean

    /**
     * Client ID of the registered app, set only by the connection-data constructor and read by
     * signInUser to build the authorization URL; it stays empty for connections built from a
     * stored ID.
     */
    private var clientID: String = ""

    /**
     * Initializes the class from a well-known connection.
     *
     * @param [connectionID] The ID of a well-known connection, as stored in [StoredConnection.connectionID].
     * @param [userID] The optional ID of a user on the host represented by the connection.
     */
    private constructor(connectionID: String, userID: String? = null, database: BeringiaDatabase) {
        // Fails with BeringiaException when no stored connection has this ID, before any client is
        // built.
        val connectionData = database.StoredConnectionDao().getByID(connectionID) ?: throw BeringiaException("No client app information")
        val userData = if (userID != null) database.StoredUserDao().getStoredUser(userID) else null

        // Counts as signed in only when a stored user with a non-null token exists; a null userID,
        // an unknown user or a null token all lead to an unauthenticated client on the same host.
        if (userData?.accessToken != null) {
            client = MastodonClient.Builder(connectionData.host)
                .accessToken(userData.accessToken)
                .build()
            isSignedIn = true
        } else {
            client = MastodonClient.Builder(connectionData.host)
                .build()
            isSignedIn = false
        }

        database.close()
    }

    /**
     * Looks up the stored row by connectionData.uuid, registers the app only if the row is
     * missing, and fetches an app token only if the row has none, saving the row after each step.
     * When pkceData is given, its state and verifier are saved as well, so the later redirect can
     * be matched to this row.
     */
    private constructor(connectionData: ConnectionData, database: BeringiaDatabase, pkceData: PKCEData? = null) {
        //Attempt lookups of already authorized data.
        var connection = database.StoredConnectionDao().getByID(connectionData.uuid)

        // A stored row is reused even if connectionData's app name, scope or redirect URI has
        // changed since; only a missing row triggers a new registration.
        if (connection == null) {
            connection = connectionByAuthentication(connectionData)
            database.StoredConnectionDao().insertReplaceOne(connection)
        }

        // Runs both for a newly registered app and for a stored row whose token is still null, for
        // example when getAppToken threw after the registration was already saved.
        if (connection.accessToken == null) {
            val token = getAppToken(connectionData, connection)
            connection.run {
                accessToken = token.accessToken
                scope = token.scope
                tokenCreatedAt = token.createdAt
            }

            // Saved before the client is built, so later calls for this uuid find the token and
            // skip the network request.
            database.StoredConnectionDao().insertReplaceOne(connection)
        }

        val accessToken = connection.accessToken ?: throw BeringiaException("No access token available")

        client = MastodonClient.Builder(connectionData.mastodonHost)
            .accessToken(accessToken)
            .build()

        // The client holds an app token from the client-credentials grant, not a user's token, so
        // this path never counts as signed in.
        isSignedIn = false
        clientID = connection.clientID

        // ReceiveAccessTokenActivity later finds this row with getByState and sends the stored
        // verifier in the code exchange.
        pkceData?.let {
            connection.pkceState = it.state
            connection.pkceCodeVerifier = it.codeVerifier

            database.StoredConnectionDao().insertReplaceOne(connection)
        }

        database.close()
    }

    /**
     * Registers a new application through the apps API and turns the returned client ID and secret
     * into a StoredConnection keyed by connectionData.uuid. The scope is stored as a string, which
     * ReceiveAccessTokenActivity parses back with Scope.fromString. If either credential is null
     * it throws, so no partial row is returned.
     */
    private fun connectionByAuthentication(connectionData: ConnectionData): StoredConnection {
        val client = MastodonClient.Builder(connectionData.mastodonHost).build()
        val clientApp = client.apps().createApp(
            connectionData.appName,
            connectionData.redirectUri,
            connectionData.appWebsite,
            connectionData.scope
        ).execute()

        val clientId = clientApp.clientId
        val clientSecret = clientApp.clientSecret

        if (clientId != null && clientSecret != null) {
            return StoredConnection(
                connectionID = connectionData.uuid,
                host = connectionData.mastodonHost,
                clientID = clientId,
                clientSecret = clientSecret,
                redirectUri = connectionData.redirectUri,
                scope = connectionData.scope.toString()
            )
        } else {
            throw BeringiaException("Invalid credentials returned by Mastodon")
        }
    }

    /**
     * Performs the same app registration as connectionByAuthentication but returns only the
     * Credentials pair and builds no StoredConnection.
     */
    private fun authenticateApplication(connectionData: ConnectionData): Credentials {
        val client = MastodonClient.Builder(connectionData.mastodonHost).build()
        val clientApp = client.apps().createApp(
            connectionData.appName,
            connectionData.redirectUri,
            connectionData.appWebsite,
            connectionData.scope
        ).execute()

        val clientId = clientApp.clientId
        val clientSecret = clientApp.clientSecret

        if (clientId != null && clientSecret != null) {
            return Credentials(
                clientId,
                clientSecret
            )
        } else {
            throw BeringiaException("Invalid credentials returned by Mastodon")
        }
    }

    /**
     * Requests an app token using the stored client ID and secret, then calls verifyCredentials
     * with a second client holding that token. The token is returned only when the reported name
     * and website equal connectionData's; otherwise it throws and the caller stores nothing.
     */
    private fun getAppToken(connectionData: ConnectionData, clientApp: StoredConnection): Token {
        val client = MastodonClient.Builder(connectionData.mastodonHost).build()
        val token = client.oauth().getAccessTokenWithClientCredentialsGrant(
            clientApp.clientID,
            clientApp.clientSecret,
            connectionData.redirectUri,
            connectionData.scope
        ).execute()

        val verifyClient = MastodonClient.Builder(connectionData.mastodonHost)
            .accessToken(token.accessToken)
            .build()

        val verifyApp = verifyClient.apps().verifyCredentials().execute()

        // Example: a row registered under the name "A" but rebuilt with appName "B" reports "A",
        // so the comparison fails and an exception is thrown.
        if (verifyApp.name == connectionData.appName && verifyApp.website == connectionData.appWebsite) {
            return token
        } else {
            throw BeringiaException("App could not be verified.")
        }
    }

    /**
     * Instantiates a [MastodonConnection] instance.
     *
     * @property[context] The Android context from which the connection is instantiated.
     * @property[sqliteOpenHelperFactory] An optional SQLite open helper, as used in testing.
     * @property[openBehavior] See [OpenBehavior] for an explanation of this parameter.
     */
    class Builder(
        private val context: Context,
        private val sqliteOpenHelperFactory: SupportSQLiteOpenHelper.Factory? = null,
        private val openBehavior: OpenBehavior = OpenBehavior.STANDARD
    ) {
        /**
         * Opened once per Builder and shared by every build and query method below.
         */
        private val database : BeringiaDatabase =
            BeringiaDatabase.getDatabase(context, sqliteOpenHelperFactory, openBehavior)

        /**
         * Initializes [MastodonConnection] from new connection data.
         *
         * @param [connectionData] A new or updated connection to a Mastodon host.
         *
         * See [ConnectionData] for an explanation of the fields represented by this parameter.
         *
         */
        fun buildWithConnectionData(connectionData: ConnectionData): MastodonConnection {
            return MastodonConnection(connectionData, database)
        }

        /**
         * Initializes the class from a stored connection, without signing in a user.
         */
        fun buildByConnectionID(connectionID: String): MastodonConnection {
            return MastodonConnection(connectionID, null, database)
        }

        /**
         * Initializes the class from a stored user and the connection that user signed in with.
         */
        fun buildByUserID(userID: String): MastodonConnection {
            // Resolves the user's connection ID first; the constructor looks the user up again to
            // read the token. An unknown user or a null connection ID leads to the exception
            // below.
            database.StoredUserDao().getStoredUser(userID)?.connectionID?.let {
                return MastodonConnection(it, userID, database)
            }
            throw BeringiaException("User ID not available")
        }

        /**
         * Initializes the class from a local database of previously added Mastodon hosts.
         */
        fun buildByKnownConnection(): MastodonConnection {
            val connections = database.StoredConnectionDao().getKnownConnections()
            if (connections.isNotEmpty()) {
                // Takes the first row that getKnownConnections returns; with several stored hosts,
                // which one is chosen depends on that query's order.
                return MastodonConnection(connections.first().connectionID, null, database)
            }
            throw BeringiaException("No connection data available")
        }


        fun knownConnections(): List<KnownConnection> {
            return database.StoredConnectionDao().getKnownConnections()
        }

        fun knownUsers(): List<KnownUser> {
            return database.StoredUserDao().getKnownUsers()
        }

        fun forgetConnection(connectionID: String) {
            database.StoredConnectionDao().deleteByID(connectionID)
        }

        fun forgetUser(userID: String) {
            database.StoredUserDao().deleteByID(userID)
        }
    }

    companion object {
        /**
         * Sign a user in to a Mastodon host.
         *
         * @param [context] The Android context from which the connection is instantiated.
         * @param [connectionData] A new or updated connection to a Mastodon host.
         * See [ConnectionData] for an explanation of the fields represented by this parameter.
         * @param [sqliteOpenHelperFactory] An optional SQLite open helper, as used in testing.
         * @param [openBehavior] See [OpenBehavior] for an explanation of this parameter.
         */
        fun signInUser(
            context: Context,
            connectionData: ConnectionData,
            sqliteOpenHelperFactory: SupportSQLiteOpenHelper.Factory? = null,
            openBehavior: OpenBehavior = OpenBehavior.STANDARD
        ) {
            // A custom SQLite factory marks a non-standard database setup, and that flag is passed
            // into the PKCE data.
            val nonStandardDatabase = sqliteOpenHelperFactory != null

            val database = BeringiaDatabase.getDatabase(
                context,
                sqliteOpenHelperFactory,
                openBehavior
            )

            val pkceData = PKCEData.random(nonStandardDatabase)
            // Registers the app and gets an app token if needed, and stores the PKCE state and
            // verifier, all before the browser opens, so the redirect can be matched.
            val connection = MastodonConnection(connectionData, database, pkceData)
            // Reads the language of the primary locale; below API level N only the single
            // configuration.locale is available.
            val languageCode =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    context.resources.configuration.locale.language
                } else {
                    context.resources.configuration.locales.get(0).language
                }

            // Builds the authorization URL from the client ID, redirect URI, scope, PKCE state and
            // code challenge; "S256" declares the challenge as the SHA-256 form defined by PKCE.
            val url = connection.client.oauth().getOAuthUrl(
                connection.clientID,
                connectionData.redirectUri,
                connectionData.scope,
                pkceData.state,
                pkceData.codeChallenge,
                "S256",
                true,
                languageCode
            )

            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Sign-in continues when the host redirects to redirectUri, where
            // ReceiveAccessTokenActivity receives the state and code.
            context.startActivity(intent)
        }
    }
}
