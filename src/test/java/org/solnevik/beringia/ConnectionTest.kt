/*
 * Exercises MastodonConnection.Builder on Robolectric against a MastodonHost on a loopback port.
 * The tests check three things: an app is registered once per ConnectionData and then reused from
 * storage, a registration the host reports under another name is refused, and stored connections
 * can be listed, rebuilt and forgotten. Each test gets its own host, stopped in close(), and runs
 * the builder's calls through offMain.
 */
package org.solnevik.beringia

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.solnevik.beringia.app.offMain
import org.solnevik.beringia.entity.ConnectionData
import org.solnevik.beringia.entity.KnownConnection
import social.bigbone.api.Scope
import stubs.mastodon.MastodonHost

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = MastodonHost("alice")
    /**
     * The same ConnectionData, with a website, serves every test here; its uuid is the key that
     * the stored connection and KnownConnection carry.
     */
    private val data = ConnectionData.create(host.host, Scope.fromString("read"), "Beringia test", "https://app.example")

    @After
    fun close() = host.close()

    @Test
    fun connectsOnceAndReusesTheStoredConnection(): Unit = offMain {
        val builder = MastodonConnection.Builder(context)
        val connection = builder.buildWithConnectionData(data)

        assertFalse(connection.isSignedIn)
        // With no user signed in, the client still holds an app token, because the host's apps
        // verify_credentials answers only for a valid bearer token and returns the registered
        // name.
        assertEquals("Beringia test", connection.client.apps().verifyCredentials().execute().name)
        // A second builder given the same data must find the stored connection rather than
        // register again, which is why registeredApps stays at 1.
        MastodonConnection.Builder(context).buildWithConnectionData(data)
        assertEquals(1, host.registeredApps)
        assertEquals(listOf(KnownConnection(data.uuid, host.host)), builder.knownConnections())
    }

    @Test
    fun refusesAnAppThatTheHostReportsUnderAnotherName(): Unit = offMain {
        // The host trims the name that it registers, so it reports "Padded" for " Padded ".
        val padded = ConnectionData.create(host.host, Scope.fromString("read"), " Padded ")

        // The host keeps "Padded", which differs from the requested " Padded ", so building throws
        // instead of storing a connection under a name the host doesn't report.
        assertThrows(BeringiaException::class.java) { MastodonConnection.Builder(context).buildWithConnectionData(padded) }
    }

    @Test
    fun rebuildsFromStoredConnectionsAndForgetsThem(): Unit = offMain {
        val builder = MastodonConnection.Builder(context)
        // Before anything is stored, all three lookups throw BeringiaException rather than
        // returning an empty connection.
        assertThrows(BeringiaException::class.java) { builder.buildByKnownConnection() }
        assertThrows(BeringiaException::class.java) { builder.buildByConnectionID(data.uuid) }
        assertThrows(BeringiaException::class.java) { builder.buildByUserID("nobody") }
        builder.buildWithConnectionData(data)

        // A connection rebuilt from storage carries no user token, so isSignedIn stays false.
        assertFalse(builder.buildByConnectionID(data.uuid).isSignedIn)
        assertFalse(builder.buildByKnownConnection().isSignedIn)
        // Once the only connection is forgotten, the list is empty and lookup by its uuid throws
        // again.
        builder.forgetConnection(data.uuid)
        assertTrue(builder.knownConnections().isEmpty())
        assertThrows(BeringiaException::class.java) { builder.buildByConnectionID(data.uuid) }
    }
}
