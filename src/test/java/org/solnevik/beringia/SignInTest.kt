/*
 * Drives the browser sign-in from end to end. signInUser starts an ACTION_VIEW activity on the
 * host's authorization URL, which the test reads back through Robolectric's shadow. browse follows
 * that URL to the host's redirect, and receiveRedirect hands the redirect to AccessTokenActivity,
 * which exchanges the code and stores the user. The tests compare the URL's parameters with the
 * pending row in the default database. They also show that an unknown state or a wrong code stores
 * no user, and that with a custom database factory the code is kept for the app to collect.
 */
package org.solnevik.beringia

import android.content.Intent
import android.net.Uri
import androidx.room.Room
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.solnevik.beringia.app.browse
import org.solnevik.beringia.app.offMain
import org.solnevik.beringia.app.receiveRedirect
import org.solnevik.beringia.database.BeringiaDatabase
import org.solnevik.beringia.entity.ConnectionData
import org.solnevik.beringia.entity.KnownUser
import org.solnevik.beringia.entity.internal.PKCEData
import org.solnevik.beringia.internal.Utils
import social.bigbone.api.Scope
import stubs.mastodon.MastodonHost

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = MastodonHost("alice")
    private val data = ConnectionData.create(host.host, Scope.fromString("read write"), "Beringia test")

    @After
    fun close() = host.close()

    /** The authorization URL that signInUser opened. */
    private fun openedPage(): Uri {
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.data!!
    }

    private fun storedConnection() = offMain {
        // Opens the default beringia_db with Room directly, bypassing the builder, to read the
        // pending PKCE state and verifier kept for data.uuid; the !! fails if signInUser stored no
        // row.
        Room.databaseBuilder(context, BeringiaDatabase::class.java, "beringia_db").build()
            .StoredConnectionDao().getByID(data.uuid)!!
    }

    @Test
    fun signsAUserInThroughTheHostsAuthorizationPage() {
        offMain { MastodonConnection.signInUser(context, data) }
        val page = openedPage()
        val pending = storedConnection()

        assertEquals("http://${host.host}/oauth/authorize", page.toString().substringBefore('?'))
        assertEquals(pending.clientID, page.getQueryParameter("client_id"))
        assertEquals(ConnectionData.REDIRECT_URI, page.getQueryParameter("redirect_uri"))
        // The requested "read write" is sent with read:accounts appended, as ConnectionData.create
        // adds it when it is missing.
        assertEquals("read write read:accounts", page.getQueryParameter("scope"))
        assertEquals(pending.pkceState, page.getQueryParameter("state"))
        // No custom factory was given, so the state carries no flag;
        // keepsTheCodeForAnAppWithItsOwnDatabase shows the opposite case.
        assertFalse(PKCEData.flagSet(pending.pkceState))
        // The challenge is recomputed from the stored verifier, so the host's check at
        // /oauth/token will match what the library keeps locally.
        assertEquals(PKCEData(pending.pkceCodeVerifier, "").codeChallenge, page.getQueryParameter("code_challenge"))
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))
        assertEquals("true", page.getQueryParameter("force_login"))
        assertEquals(context.resources.configuration.locales.get(0).language, page.getQueryParameter("lang"))

        // The activity finishes itself once it has handled the redirect.
        assertTrue(receiveRedirect(browse(page.toString())).isFinishing)
        val builder = MastodonConnection.Builder(context)
        val users = offMain { builder.knownUsers() }
        // After one sign-in exactly one user is known: account alice on this host.
        assertEquals(listOf("alice" to host.host), users.map { it.account to it.host })
        // Signing in again, with a new token, keeps the one user.
        offMain { MastodonConnection.signInUser(context, data) }
        receiveRedirect(browse(openedPage().toString()))
        // A second sign-in of the same account yields an equal list, with no duplicate user.
        assertEquals(users, offMain { builder.knownUsers() })
        val connection = offMain { builder.buildByUserID(users[0].userID) }
        assertTrue(connection.isSignedIn)
        assertEquals("alice", offMain { connection.client.accounts().verifyCredentials().execute().acct })
        // Once a code has been exchanged, the row's pending PKCE state and verifier are both empty
        // strings.
        assertEquals("" to "", storedConnection().let { it.pkceState to it.pkceCodeVerifier })

        // Forgetting the user empties the list, and building by that user's ID then throws
        // BeringiaException.
        offMain { builder.forgetUser(users[0].userID) }
        assertEquals(emptyList<KnownUser>(), offMain { builder.knownUsers() })
        assertThrows(BeringiaException::class.java) { offMain { builder.buildByUserID(users[0].userID) } }
    }

    @Test
    fun finishesAndStoresNoUserForAnUnknownStateOrAWrongCode() {
        offMain { MastodonConnection.signInUser(context, data) }
        // browse only reads the redirect and does not deliver it, so the two tries below use the
        // host's real state and code.
        val redirect = Uri.parse(browse(openedPage().toString()))
        val state = redirect.getQueryParameter("state")
        val code = redirect.getQueryParameter("code")

        // A leading 0 makes a state that matches no pending row, and a leading x makes a code the
        // host refuses; in both cases the activity finishes and no user is stored.
        assertTrue(receiveRedirect("${ConnectionData.REDIRECT_URI}?state=0$state&code=$code").isFinishing)
        assertTrue(receiveRedirect("${ConnectionData.REDIRECT_URI}?state=$state&code=x$code").isFinishing)
        assertEquals(emptyList<KnownUser>(), offMain { MastodonConnection.Builder(context).knownUsers() })
    }

    @Test
    fun keepsTheCodeForAnAppWithItsOwnDatabase() {
        // Passing a factory makes signInUser set the flag in the state, which is what sends the
        // code to the pending list instead of an exchange.
        offMain { MastodonConnection.signInUser(context, data, FrameworkSQLiteOpenHelperFactory()) }
        val redirect = Uri.parse(browse(openedPage().toString()))
        val state = redirect.getQueryParameter("state")!!

        assertTrue(PKCEData.flagSet(state))
        assertTrue(receiveRedirect(redirect.toString()).isFinishing)
        // retrievePendingCodes returns the saved state and code pair once; the following line
        // shows a second call returns an empty list.
        assertEquals(listOf(state to redirect.getQueryParameter("code")), Utils.retrievePendingCodes(context))
        assertEquals(emptyList<Pair<String, String>>(), Utils.retrievePendingCodes(context))
    }
}
