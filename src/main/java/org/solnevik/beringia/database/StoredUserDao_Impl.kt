/*
 * Stores and reads StoredUser rows in the storedUser table through a RoomDatabase. Each method
 * runs its SQL inside performBlocking, which takes a read-only flag and an in-transaction flag:
 * reads pass (true, false) and writes pass (false, true). Read methods prepare a statement, bind
 * the arguments, and step through the rows, mapping each one to StoredUser or KnownUser. A finally
 * block always closes the statement. Writes go through an INSERT OR REPLACE adapter or a DELETE by
 * userID.
 */
package org.solnevik.beringia.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import org.solnevik.beringia.entity.KnownUser

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class StoredUserDao_Impl(
	private val __db: RoomDatabase,
) : StoredUserDao {
	/**
	 * Builds the insert statement and binds the entity fields to placeholders 1 to 5, in the same
	 * order as the column list. With OR REPLACE, a row that conflicts on a key or unique
	 * constraint is replaced rather than making the insert fail.
	 */
	private val __insertAdapterOfStoredUser: EntityInsertAdapter<StoredUser> = object : EntityInsertAdapter<StoredUser>() {
		protected override fun createQuery(): String = "INSERT OR REPLACE INTO `StoredUser` (`userID`,`account`,`host`,`accessToken`,`connectionID`) VALUES (?,?,?,?,?)"

		protected override fun bind(statement: SQLiteStatement, entity: StoredUser) {
			statement.bindText(1, entity.userID)
			statement.bindText(2, entity.account)
			statement.bindText(3, entity.host)
			val _tmpAccessToken: String? = entity.accessToken
			// Only accessToken is nullable, so a missing token is stored as SQL NULL; the other
			// four fields are always bound as text.
			if (_tmpAccessToken == null) {
				statement.bindNull(4)
			} else {
				statement.bindText(4, _tmpAccessToken)
			}
			statement.bindText(5, entity.connectionID)
		}
	}

	/**
	 * A write, so it runs with read-only false and inside a transaction.
	 */
	public override fun insertReplaceOne(storedUser: StoredUser): Unit = performBlocking(__db, false, true) { _connection ->
		__insertAdapterOfStoredUser.insert(_connection, storedUser)
	}

	public override fun getStoredUser(userID: String): StoredUser? {
		val _sql: String = "SELECT * FROM storedUser WHERE userID = ?"
		return performBlocking(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, userID)
				// SELECT * gives no fixed column order, so each column is looked up by name; a
				// missing column throws instead of reading the wrong position.
				val _columnIndexOfUserID: Int = getColumnIndexOrThrow(_stmt, "userID")
				val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
				val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
				val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "accessToken")
				val _columnIndexOfConnectionID: Int = getColumnIndexOrThrow(_stmt, "connectionID")
				val _result: StoredUser?
				if (_stmt.step()) {
					val _tmpUserID: String
					_tmpUserID = _stmt.getText(_columnIndexOfUserID)
					val _tmpAccount: String
					_tmpAccount = _stmt.getText(_columnIndexOfAccount)
					val _tmpHost: String
					_tmpHost = _stmt.getText(_columnIndexOfHost)
					val _tmpAccessToken: String?
					if (_stmt.isNull(_columnIndexOfAccessToken)) {
						_tmpAccessToken = null
					} else {
						_tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
					}
					val _tmpConnectionID: String
					_tmpConnectionID = _stmt.getText(_columnIndexOfConnectionID)
					_result = StoredUser(_tmpUserID, _tmpAccount, _tmpHost, _tmpAccessToken, _tmpConnectionID)
				} else {
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override fun getKnownUsers(): List<KnownUser> {
		val _sql: String = "SELECT userID, account, host FROM storedUser"
		return performBlocking(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				// Fixed indices 0, 1 and 2 are valid because the SELECT names userID, account and
				// host in that order; an empty table yields an empty list.
				val _columnIndexOfUserID: Int = 0
				val _columnIndexOfAccount: Int = 1
				val _columnIndexOfHost: Int = 2
				val _result: MutableList<KnownUser> = mutableListOf()
				while (_stmt.step()) {
					val _tmpUserID: String
					_tmpUserID = _stmt.getText(_columnIndexOfUserID)
					val _tmpAccount: String
					_tmpAccount = _stmt.getText(_columnIndexOfAccount)
					val _tmpHost: String
					_tmpHost = _stmt.getText(_columnIndexOfHost)
					val _item: KnownUser = KnownUser(_tmpUserID, _tmpAccount, _tmpHost)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override fun getKnownUsersByToken(accessToken: String): List<KnownUser> {
		// Rows whose accessToken is NULL never match, because in SQL "NULL = ?" is never true;
		// several users sharing one token all come back.
		val _sql: String = "SELECT userID, account, host FROM storedUser WHERE accessToken = ?"
		return performBlocking(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, accessToken)
				val _columnIndexOfUserID: Int = 0
				val _columnIndexOfAccount: Int = 1
				val _columnIndexOfHost: Int = 2
				val _result: MutableList<KnownUser> = mutableListOf()
				while (_stmt.step()) {
					val _tmpUserID: String
					_tmpUserID = _stmt.getText(_columnIndexOfUserID)
					val _tmpAccount: String
					_tmpAccount = _stmt.getText(_columnIndexOfAccount)
					val _tmpHost: String
					_tmpHost = _stmt.getText(_columnIndexOfHost)
					val _item: KnownUser = KnownUser(_tmpUserID, _tmpAccount, _tmpHost)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * A single step() runs the DELETE; an unknown userID simply deletes nothing and raises no
	 * error.
	 */
	public override fun deleteByID(userID: String): Unit {
		val _sql: String = "DELETE FROM storedUser WHERE userID = ?"
		return performBlocking(__db, false, true) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, userID)
				_stmt.step()
			} finally {
				_stmt.close()
			}
		}
	}

	public companion object {
		/**
		 * Empty because every column is plain text and needs no type converter.
		 */
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
