/*
 * The example: the host app's part, played on Robolectric against the Mastodon host stand-in. It
 * connects, signs a user in through the app's activity, lists and rebuilds, and prints each step's
 * input and result; the tests check them. Run it with `mvn test -Dtest=Example`.
 */
package org.solnevik.beringia.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.solnevik.beringia.MastodonConnection
import org.solnevik.beringia.entity.ConnectionData
import social.bigbone.api.Scope
import stubs.mastodon.MastodonHost

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = MastodonHost("alice").use { host ->
        val context = RuntimeEnvironment.getApplication()
        val data = ConnectionData.create(host.host, Scope.fromString("read write"), "Beringia example")
        val builder = MastodonConnection.Builder(context)

        val connection = offMain { builder.buildWithConnectionData(data) }
        println("buildWithConnectionData(${data.mastodonHost}, '${data.scope}', '${data.appName}'): " +
            "connection ${data.uuid}, signed in: ${connection.isSignedIn}")

        offMain { MastodonConnection.signInUser(context, data) }
        val page = shadowOf(context).nextStartedActivity.data.toString()
        println("signInUser opened $page")
        val redirect = browse(page)
        println("The host signed in ${host.account} and redirected to $redirect")
        receiveRedirect(redirect)

        println("knownConnections(): ${offMain { builder.knownConnections() }}")
        val users = offMain { builder.knownUsers() }
        println("knownUsers(): $users")
        val userID = users.first().userID
        val user = offMain { builder.buildByUserID(userID) }
        val account = offMain { user.client.accounts().verifyCredentials().execute().acct }
        println("buildByUserID($userID): signed in: ${user.isSignedIn}, account: $account")
        println("buildByKnownConnection(): signed in: ${offMain { builder.buildByKnownConnection().isSignedIn }}")
        offMain { builder.forgetUser(userID) }
        println("forgetUser($userID): knownUsers(): ${offMain { builder.knownUsers() }}")
    }
}
