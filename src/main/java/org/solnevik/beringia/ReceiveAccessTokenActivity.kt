/*
 * Completes the OAuth sign-in that MastodonConnection.signInUser starts, reading "state" and
 * "code" from the redirect URI. A state that PKCEData.flagSet accepts is passed to
 * Utils.storePendingCode. Otherwise, on an IO coroutine, the connection row is found by its state,
 * and the code is exchanged for a user token with the stored client secret and PKCE verifier. The
 * account is then verified, a StoredUser is saved, and the PKCE fields are cleared.
 */
package org.solnevik.beringia

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.solnevik.beringia.database.BeringiaDatabase
import org.solnevik.beringia.database.StoredUser
import org.solnevik.beringia.entity.internal.PKCEData
import org.solnevik.beringia.internal.Utils

import social.bigbone.MastodonClient
import social.bigbone.api.Scope
import social.bigbone.api.exception.BigBoneRequestException

/**
 * Accept the access token given by Mastodon at the end of the user authorization flow.
 *
 * To accept access tokens from Mastodon, a host app creates a subclass of this activity, configured in order to
 * receive tokens from a host.
 *
 * This activity must be added to the AndroidManifest.xml file, using a scheme corresponding to the redirect URI
 * configured for this application in the Mastodon app.
 *
 * ```
 *         <activity
 *             android:name=".AccessTokenActivity"
 *             android:exported="true"
 *             android:launchMode="singleTask">
 *             <intent-filter>
 *                 <action android:name="android.intent.action.VIEW" />
 *
 *                 <category android:name="android.intent.category.DEFAULT" />
 *                 <category android:name="android.intent.category.BROWSABLE" />
 *
 *                 <data
 *                     android:host="auth.example"
 *                     android:scheme="beringia" />
 *             </intent-filter>
 *         </activity>
 * ```
 *
 */
open class ReceiveAccessTokenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both query parameters must be present; otherwise nothing happens and finish is not
        // called.
        intent.data?.getQueryParameter("state")?.let { pkceState ->
            intent.data?.getQueryParameter("code")?.let { authorizationCode ->
                if (PKCEData.flagSet(pkceState)) {
                    Utils.storePendingCode(this, authorizationCode, pkceState)
                    finish()
                } else {
                    // Network and database calls run on Dispatchers.IO, off the main thread, and
                    // finish follows once the exchange is done or has failed.
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            retrieveAndStoreAccessCode(authorizationCode, pkceState)
                        } catch (exception: BeringiaException) {
                            // An unknown state or an unverified account stores no user.
                        } catch (exception: BigBoneRequestException) {
                            // A refused or failed code exchange stores no user.
                        }
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Convert an authorization code received by a client app from Mastodon into an access code.
     *
     * @param [authorizationCode] An authorization code received by a client app from Mastodon.
     * @param [pkceState] The corresponding state of a Proof Key for Code Exchange flow that the mobile app expects to
     * be returned along with the authorization code and used to generate an access code from Mastodon.
     */
    private fun retrieveAndStoreAccessCode(authorizationCode: String, pkceState: String) {
        val database =
            BeringiaDatabase.getDatabase(this, null)

        // The state links the redirect to the row where MastodonConnection saved it; an unknown
        // state throws before any network call.
        val app = database.StoredConnectionDao().getByState(pkceState) ?: throw BeringiaException("Unknown state value received")
        val connection = MastodonConnection.Builder(
            this,
            sqliteOpenHelperFactory = null
        ).buildByConnectionID(app.connectionID)

        // The stored verifier lets the host check it against the code challenge sent in the
        // authorization URL.
        val token = connection.client.oauth().getUserAccessTokenWithAuthorizationCodeGrant(
            app.clientID,
            app.clientSecret,
            app.redirectUri,
            authorizationCode,
            app.pkceCodeVerifier,
            Scope.fromString(app.scope)
        ).execute()

        val client = MastodonClient.Builder(app.host)
            .accessToken(token.accessToken)
            .build()

        // Confirms that the new token works and returns the acct handle used to identify the
        // stored user.
        val account = try {
            client.accounts().verifyCredentials().execute()
        } catch (exception: BigBoneRequestException) {
            throw BeringiaException("Exception while trying to verify user credentials", exception)
        }

        // Reuses the ID of a stored user with the same account and host, so signing in again
        // replaces that row, with its new token, rather than duplicating it; otherwise a random
        // UUID is used.
        val user = database.StoredUserDao().getKnownUsers().firstOrNull {
            it.account == account.acct && it.host == app.host
        }

        val userID = user?.userID ?: UUID.randomUUID().toString()

        val stored = StoredUser(
            userID,
            account.acct,
            app.host,
            token.accessToken,
            connectionID = app.connectionID
        )
        database.StoredUserDao().insertReplaceOne(stored)

        // Clearing the state and verifier means this state no longer matches the row on a later
        // redirect.
        app.pkceState = ""
        app.pkceCodeVerifier = ""
        database.StoredConnectionDao().insertReplaceOne(app)
    }
}
