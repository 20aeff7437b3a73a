package org.solnevik.beringia.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import org.solnevik.beringia.entity.KnownConnection

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(
	value = ["androidx.room.RoomProcessor"],
)
public class StoredConnectionDao_Impl(
	__db: RoomDatabase,
) : StoredConnectionDao {
	private val __db: RoomDatabase

	private val __insertAdapterOfStoredConnection: EntityInsertAdapter<StoredConnection>
	init {
		this.__db = __db
		this.__insertAdapterOfStoredConnection = object : EntityInsertAdapter<StoredConnection>() {
			protected override fun createQuery(): String =
					"INSERT OR REPLACE INTO `StoredConnection` (`connectionID`,`host`,`clientID`,`clientSecret`,`redirectUri`,`scope`,`accessToken`,`tokenCreatedAt`,`pkceState`,`pkceCodeVerifier`) VALUES (?,?,?,?,?,?,?,?,?,?)"

			protected override fun bind(statement: SQLiteStatement, entity: StoredConnection) {
				statement.bindText(1, entity.connectionID)
				statement.bindText(2, entity.host)
				statement.bindText(3, entity.clientID)
				statement.bindText(4, entity.clientSecret)
				statement.bindText(5, entity.redirectUri)
				statement.bindText(6, entity.scope)
				val _tmpAccessToken: String? = entity.accessToken
				if (_tmpAccessToken == null) {
					statement.bindNull(7)
				} else {
					statement.bindText(7, _tmpAccessToken)
				}
				val _tmpTokenCreatedAt: Long? = entity.tokenCreatedAt
				if (_tmpTokenCreatedAt == null) {
					statement.bindNull(8)
				} else {
					statement.bindLong(8, _tmpTokenCreatedAt)
				}
				statement.bindText(9, entity.pkceState)
				statement.bindText(10, entity.pkceCodeVerifier)
			}
		}
	}

	public override fun insertReplaceOne(storedConnection: StoredConnection) {
		performBlocking(__db, false, true) { _connection ->
			__insertAdapterOfStoredConnection.insert(_connection, storedConnection)
		}
	}

	public override fun getByID(connectionID: String): StoredConnection? {
		val _sql: String = "SELECT * FROM storedConnection WHERE connectionID = ? LIMIT 1"
		return performBlocking(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, connectionID)
				val _columnIndexOfConnectionID: Int = getColumnIndexOrThrow(_stmt, "connectionID")
				val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
				val _columnIndexOfClientID: Int = getColumnIndexOrThrow(_stmt, "clientID")
				val _columnIndexOfClientSecret: Int = getColumnIndexOrThrow(_stmt, "clientSecret")
				val _columnIndexOfRedirectUri: Int = getColumnIndexOrThrow(_stmt, "redirectUri")
				val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
				val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "accessToken")
				val _columnIndexOfTokenCreatedAt: Int = getColumnIndexOrThrow(_stmt, "tokenCreatedAt")
				val _columnIndexOfPkceState: Int = getColumnIndexOrThrow(_stmt, "pkceState")
				val _columnIndexOfPkceCodeVerifier: Int = getColumnIndexOrThrow(_stmt, "pkceCodeVerifier")
				val _result: StoredConnection?
				if (_stmt.step()) {
					val _tmpConnectionID: String
					_tmpConnectionID = _stmt.getText(_columnIndexOfConnectionID)
					val _tmpHost: String
					_tmpHost = _stmt.getText(_columnIndexOfHost)
					val _tmpClientID: String
					_tmpClientID = _stmt.getText(_columnIndexOfClientID)
					val _tmpClientSecret: String
					_tmpClientSecret = _stmt.getText(_columnIndexOfClientSecret)
					val _tmpRedirectUri: String
					_tmpRedirectUri = _stmt.getText(_columnIndexOfRedirectUri)
					val _tmpScope: String
					_tmpScope = _stmt.getText(_columnIndexOfScope)
					val _tmpAccessToken: String?
					if (_stmt.isNull(_columnIndexOfAccessToken)) {
						_tmpAccessToken = null
					} else {
						_tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
					}
					val _tmpTokenCreatedAt: Long?
					if (_stmt.isNull(_columnIndexOfTokenCreatedAt)) {
						_tmpTokenCreatedAt = null
					} else {
						_tmpTokenCreatedAt = _stmt.getLong(_columnIndexOfTokenCreatedAt)
					}
					val _tmpPkceState: String
					_tmpPkceState = _stmt.getText(_columnIndexOfPkceState)
					val _tmpPkceCodeVerifier: String
					_tmpPkceCodeVerifier = _stmt.getText(_columnIndexOfPkceCodeVerifier)
					_result = StoredConnection(_tmpConnectionID,_tmpHost,_tmpClientID,_tmpClientSecret,_tmpRedirectUri,_tmpScope,_tmpAccessToken,_tmpTokenCreatedAt,_tmpPkceState,_tmpPkceCodeVerifier)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override fun getByState(pkceState: String): StoredConnection? {
		val _sql: String = "SELECT * FROM storedConnection WHERE pkceState = ? LIMIT 1"
		return performBlocking(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, pkceState)
				val _columnIndexOfConnectionID: Int = getColumnIndexOrThrow(_stmt, "connectionID")
				val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
				val _columnIndexOfClientID: Int = getColumnIndexOrThrow(_stmt, "clientID")
				val _columnIndexOfClientSecret: Int = getColumnIndexOrThrow(_stmt, "clientSecret")
				val _columnIndexOfRedirectUri: Int = getColumnIndexOrThrow(_stmt, "redirectUri")
				val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
				val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "accessToken")
				val _columnIndexOfTokenCreatedAt: Int = getColumnIndexOrThrow(_stmt, "tokenCreatedAt")
				val _columnIndexOfPkceState: Int = getColumnIndexOrThrow(_stmt, "pkceState")
				val _columnIndexOfPkceCodeVerifier: Int = getColumnIndexOrThrow(_stmt, "pkceCodeVerifier")
				val _result: StoredConnection?
				if (_stmt.step()) {
					val _tmpConnectionID: String
					_tmpConnectionID = _stmt.getText(_columnIndexOfConnectionID)
					val _tmpHost: String
					_tmpHost = _stmt.getText(_columnIndexOfHost)
					val _tmpClientID: String
					_tmpClientID = _stmt.getText(_columnIndexOfClientID)
					val _tmpClientSecret: String
					_tmpClientSecret = _stmt.getText(_columnIndexOfClientSecret)
					val _tmpRedirectUri: String
					_tmpRedirectUri = _stmt.getText(_columnIndexOfRedirectUri)
					val _tmpScope: String
					_tmpScope = _stmt.getText(_columnIndexOfScope)
					val _tmpAccessToken: String?
					if (_stmt.isNull(_columnIndexOfAccessToken)) {
						_tmpAccessToken = null
					} else {
						_tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
					}
					val _tmpTokenCreatedAt: Long?
					if (_stmt.isNull(_columnIndexOfTokenCreatedAt)) {
						_tmpTokenCreatedAt = null
					} else {
						_tmpTokenCreatedAt = _stmt.getLong(_columnIndexOfTokenCreatedAt)
					}
					val _tmpPkceState: String
					_tmpPkceState = _stmt.getText(_columnIndexOfPkceState)
					val _tmpPkceCodeVerifier: String
					_tmpPkceCodeVerifier = _stmt.getText(_columnIndexOfPkceCodeVerifier)
					_result = StoredConnection(_tmpConnectionID,_tmpHost,_tmpClientID,_tmpClientSecret,_tmpRedirectUri,_tmpScope,_tmpAccessToken,_tmpTokenCreatedAt,_tmpPkceState,_tmpPkceCodeVerifier)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override fun getKnownConnections(): List<KnownConnection> {
		val _sql: String = "SELECT connectionID, host FROM storedConnection"
		return performBlocking(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfConnectionID: Int = 0
				val _columnIndexOfHost: Int = 1
				val _result: MutableList<KnownConnection> = mutableListOf()
				while (_stmt.step()) {
					val _item: KnownConnection
					val _tmpConnectionID: String
					_tmpConnectionID = _stmt.getText(_columnIndexOfConnectionID)
					val _tmpHost: String
					_tmpHost = _stmt.getText(_columnIndexOfHost)
					_item = KnownConnection(_tmpConnectionID,_tmpHost)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override fun deleteByID(connectionID: String) {
		val _sql: String = "DELETE FROM storedConnection WHERE connectionID = ?"
		performBlocking(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, connectionID)
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}

	public companion object {
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
