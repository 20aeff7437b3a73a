/*
 * Checks how MastodonConnection.Builder chooses and opens its database. It covers a
 * caller-supplied SupportSQLiteOpenHelper factory, OpenBehavior.FORCE_NEW, and
 * OpenBehavior.ON_ERROR_DESTROY_REBUILD facing a file that cannot be opened. Rows are written
 * through the default builder first, so each later assertion shows which file a builder reads.
 */
package org.solnevik.beringia

import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.solnevik.beringia.app.offMain
import org.solnevik.beringia.database.OpenBehavior
import org.solnevik.beringia.entity.ConnectionData
import org.solnevik.beringia.entity.KnownConnection
import social.bigbone.api.Scope
import stubs.mastodon.MastodonHost

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = MastodonHost("alice")
    private val data = ConnectionData.create(host.host, Scope.fromString("read"), "Beringia test")

    @After
    fun close() = host.close()

    @Test
    fun forceNewStartsEmptyWhereStandardKeepsRowsAndACustomFactoryUsesItsOwnFile(): Unit = offMain {
        MastodonConnection.Builder(context).buildWithConnectionData(data)
        val stored = listOf(KnownConnection(data.uuid, host.host))

        // With a custom factory the builder reads another file, beringia_db_enc per the next line,
        // so the row written through the default file is not listed.
        assertEquals(emptyList<KnownConnection>(), MastodonConnection.Builder(context, FrameworkSQLiteOpenHelperFactory()).knownConnections())
        assertTrue(context.getDatabasePath("beringia_db_enc").exists())
        // The default file still holds its row, so the custom factory left it untouched.
        assertEquals(stored, MastodonConnection.Builder(context).knownConnections())
        // FORCE_NEW starts empty. The following line shows the rows are gone for later standard
        // builders too, so the default file itself was replaced.
        assertEquals(emptyList<KnownConnection>(), MastodonConnection.Builder(context, null, OpenBehavior.FORCE_NEW).knownConnections())
        assertEquals(emptyList<KnownConnection>(), MastodonConnection.Builder(context).knownConnections())
    }

    @Test
    fun onErrorDestroyRebuildReplacesADatabaseThatCanNotBeOpened(): Unit = offMain {
        // A file from a later version of the schema, with no migration down to this one.
        context.getDatabasePath("beringia_db").parentFile!!.mkdirs()
        // Writes a version 2 database with a one-column table, which this library's schema cannot
        // open.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("beringia_db"), null).apply {
            execSQL("CREATE TABLE StoredConnection (connectionID TEXT)")
            version = 2
            close()
        }

        // A standard open fails with IllegalStateException, as Room throws when it finds no
        // migration path to its own version.
        assertThrows(IllegalStateException::class.java) { MastodonConnection.Builder(context).knownConnections() }
        val builder = MastodonConnection.Builder(context, null, OpenBehavior.ON_ERROR_DESTROY_REBUILD)
        // With ON_ERROR_DESTROY_REBUILD the unreadable file is replaced by an empty database, and
        // the next lines show it accepts new connections.
        assertEquals(emptyList<KnownConnection>(), builder.knownConnections())
        builder.buildWithConnectionData(data)
        assertEquals(listOf(KnownConnection(data.uuid, host.host)), builder.knownConnections())
    }
}
