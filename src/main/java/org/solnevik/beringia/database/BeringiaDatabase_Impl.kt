/*
 * Supplies the concrete BeringiaDatabase: it creates, drops and validates the StoredConnection and
 * StoredUser tables, sets up change tracking for both, and hands out the DAOs. Room asks
 * createOpenDelegate for the open delegate when a connection is opened. createAllTables lays out
 * the schema on a fresh file, and onValidateSchema checks an existing file against the expected
 * columns. Each DAO is built lazily on first request and bound to this database instance.
 */
package org.solnevik.beringia.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class BeringiaDatabase_Impl : BeringiaDatabase() {
  /**
   * Created on the first call to StoredConnectionDao() and reused afterwards; Kotlin's default
   * lazy mode synchronizes that first creation across threads.
   */
  private val storedConnectionDaoLazy: Lazy<StoredConnectionDao> = lazy {
    StoredConnectionDao_Impl(this)
  }

  private val storedUserDaoLazy: Lazy<StoredUserDao> = lazy {
    StoredUserDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 here matches the version in the @Database annotation on BeringiaDatabase; the
    // two strings are passed through unchanged.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "61458b17c0fd9ef21b3919ad96de7cbf", "0792d812a53ffee3f89fa8f9f5b7ccf6") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // NOT NULL follows the Kotlin types of StoredConnection: only accessToken (String?) and
        // tokenCreatedAt (Long?) may hold null, so the other properties must be non-null before
        // insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `StoredConnection` (`connectionID` TEXT NOT NULL, `host` TEXT NOT NULL, `clientID` TEXT NOT NULL, `clientSecret` TEXT NOT NULL, `redirectUri` TEXT NOT NULL, `scope` TEXT NOT NULL, `accessToken` TEXT, `tokenCreatedAt` INTEGER, `pkceState` TEXT NOT NULL, `pkceCodeVerifier` TEXT NOT NULL, PRIMARY KEY(`connectionID`))")
        // connectionID here is plain TEXT with no foreign key to StoredConnection, so rows in the
        // two tables are inserted and deleted independently.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `StoredUser` (`userID` TEXT NOT NULL, `account` TEXT NOT NULL, `host` TEXT NOT NULL, `accessToken` TEXT, `connectionID` TEXT NOT NULL, PRIMARY KEY(`userID`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id, so running this statement again
        // overwrites rather than duplicates the stored identity string.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '61458b17c0fd9ef21b3919ad96de7cbf')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `StoredConnection`")
        connection.execSQL("DROP TABLE IF EXISTS `StoredUser`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, tying this connection to the tracker built by
        // createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // The schema has no FTS tables, but this trigger cleanup still runs before every
        // migration.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // The expected columns mirror createAllTables: the third Column argument is NOT NULL and the
      // fourth is the primary-key position, 1 for the key and 0 otherwise. The check stops at the
      // first table that differs and returns false with an Expected/Found message. Only when both
      // tables match does it return true with no message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsStoredConnection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStoredConnection.put("connectionID", TableInfo.Column("connectionID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("host", TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("clientID", TableInfo.Column("clientID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("clientSecret", TableInfo.Column("clientSecret", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("redirectUri", TableInfo.Column("redirectUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("accessToken", TableInfo.Column("accessToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("tokenCreatedAt", TableInfo.Column("tokenCreatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("pkceState", TableInfo.Column("pkceState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredConnection.put("pkceCodeVerifier", TableInfo.Column("pkceCodeVerifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoredConnection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStoredConnection: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStoredConnection: TableInfo = TableInfo("StoredConnection", _columnsStoredConnection, _foreignKeysStoredConnection, _indicesStoredConnection)
        val _existingStoredConnection: TableInfo = read(connection, "StoredConnection")
        // TableInfo equality compares columns, foreign keys and indices, so an extra column, a
        // changed type or a changed nullability in the file fails this check.
        if (!_infoStoredConnection.equals(_existingStoredConnection)) {
          return RoomOpenDelegate.ValidationResult(false,
              "StoredConnection(org.solnevik.beringia.database.StoredConnection).\n Expected:\n" +
              _infoStoredConnection + "\n Found:\n" + _existingStoredConnection)
        }
        val _columnsStoredUser: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStoredUser.put("userID", TableInfo.Column("userID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredUser.put("account", TableInfo.Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredUser.put("host", TableInfo.Column("host", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredUser.put("accessToken", TableInfo.Column("accessToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoredUser.put("connectionID", TableInfo.Column("connectionID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoredUser: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStoredUser: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStoredUser: TableInfo = TableInfo("StoredUser", _columnsStoredUser, _foreignKeysStoredUser, _indicesStoredUser)
        val _existingStoredUser: TableInfo = read(connection, "StoredUser")
        if (!_infoStoredUser.equals(_existingStoredUser)) {
          return RoomOpenDelegate.ValidationResult(false,
              "StoredUser(org.solnevik.beringia.database.StoredUser).\n Expected:\n" +
              _infoStoredUser + "\n Found:\n" + _existingStoredUser)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty because the schema has no FTS shadow tables or views. The two named
    // tables are the only ones whose changes are tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "StoredConnection", "StoredUser")
  }

  public override fun clearAllTables() {
    // Passing false for foreign keys agrees with neither table declaring one; both tables are
    // emptied and their schemas kept.
    super.performClear(false, "StoredConnection", "StoredUser")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports the converter classes it needs, keyed by its interface, so Room can check
    // they were supplied when the database is built.
    _typeConvertersMap.put(StoredConnectionDao::class, StoredConnectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StoredUserDao::class, StoredUserDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migrations are declared, so a future version change depends on migrations or the
    // destructive fallback set on the builder in getDatabase.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors return the same instance on every call through their lazy holders.
   */
  public override fun StoredConnectionDao(): StoredConnectionDao = storedConnectionDaoLazy.value

  public override fun StoredUserDao(): StoredUserDao = storedUserDaoLazy.value
}
