/*
 * Implements FavoriteDao on a Room database for the FavoriteModel table. Favorites are inserted
 * and deleted through entity adapters, and removed in bulk by audio_id, by ids or all at once
 * through shared statements. They are read back by mapping cursor rows onto new FavoriteModel
 * objects. Every write runs in its own transaction on the single RoomDatabase given to the
 * constructor, so a failure rolls that call back. Reads acquire a pooled query and release it
 * together with the cursor in a finally block. All prepared statements are built once in the
 * constructor and reused by later calls.
 */
package ru.synovia.gtrfaudio.model;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class FavoriteDao_Impl implements FavoriteDao {
  /**
   * Every adapter and statement below is bound to this database, which also opens the transactions
   * and runs the queries.
   */
  private final RoomDatabase __db;

  /**
   * Turns whole FavoriteModel objects into INSERT statements, one per object in a batch.
   */
  private final EntityInsertionAdapter __insertionAdapterOfFavoriteModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFavoriteModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRow;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllList;

  public FavoriteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteModel = new EntityInsertionAdapter<FavoriteModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so SQLite assigns the key. A new FavoriteModel
        // with uid 0 gets a fresh id. A uid of 7 is stored as 7, and if 7 already exists, INSERT
        // OR ABORT throws a constraint error.
        return "INSERT OR ABORT INTO `FavoriteModel`(`uid`,`audio_id`,`compilation_id`,`ids`,`name_list`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteModel value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.audio_id);
        stmt.bindLong(3, value.compilation_id);
        stmt.bindLong(4, value.ids);
        // A null name_list is bound as SQL NULL; the field otherwise defaults to an empty string.
        if (value.name_list == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name_list);
        }
      }
    };
    this.__deletionAdapterOfFavoriteModel = new EntityDeletionOrUpdateAdapter<FavoriteModel>(__db) {
      @Override
      public String createQuery() {
        // Deletes by primary key only, so the other fields of the passed object are never
        // compared.
        return "DELETE FROM `FavoriteModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteModel value) {
        stmt.bindLong(1, value.uid);
      }
    };
    // Shared statements are compiled once and reused. Each method acquires one and must release it
    // in finally so the next call can take it.
    this.__preparedStmtOfDeleteRow = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favoritemodel WHERE audio_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favoritemodel";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllList = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every favorite whose ids column equals the argument.
        final String _query = "DELETE FROM favoritemodel WHERE ids= ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(FavoriteModel... favorite) {
    // The whole varargs batch is one transaction. If any row fails, setTransactionSuccessful is
    // skipped and endTransaction rolls back the rows already written in this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavoriteModel.insert(favorite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(FavoriteModel favorite) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFavoriteModel.handle(favorite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRow(int idRow) {
    // The statement is acquired before the transaction and released after it ends, so it is
    // returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRow.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, idRow);
      // Deletes every row with this audio_id; finding no match is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRow.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAllList(long _ids) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllList.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, _ids);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllList.release(_stmt);
    }
  }

  @Override
  public List<FavoriteModel> getAll() {
    final String _sql = "SELECT * FROM favoritemodel";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfAudioId = _cursor.getColumnIndexOrThrow("audio_id");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      final int _cursorIndexOfIds = _cursor.getColumnIndexOrThrow("ids");
      final int _cursorIndexOfNameList = _cursor.getColumnIndexOrThrow("name_list");
      // The list is presized to the row count, so an empty table yields an empty list, never null.
      final List<FavoriteModel> _result = new ArrayList<FavoriteModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteModel _item;
        _item = new FavoriteModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        // audio_id and compilation_id are read as int to match the entity's field types, while uid
        // and ids are read as long.
        _item.audio_id = _cursor.getInt(_cursorIndexOfAudioId);
        _item.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _item.ids = _cursor.getLong(_cursorIndexOfIds);
        // getString yields null for a NULL name_list, as in rows that existed before the migration
        // added this column.
        _item.name_list = _cursor.getString(_cursorIndexOfNameList);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the pooled query in finally returns both even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FavoriteModel check(int idAudio) {
    final String _sql = "SELECT * FROM favoritemodel WHERE audio_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idAudio);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfAudioId = _cursor.getColumnIndexOrThrow("audio_id");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      final int _cursorIndexOfIds = _cursor.getColumnIndexOrThrow("ids");
      final int _cursorIndexOfNameList = _cursor.getColumnIndexOrThrow("name_list");
      final FavoriteModel _result;
      // Only the first matching row is mapped and any others with the same audio_id are ignored;
      // no match returns null.
      if(_cursor.moveToFirst()) {
        _result = new FavoriteModel();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.audio_id = _cursor.getInt(_cursorIndexOfAudioId);
        _result.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _result.ids = _cursor.getLong(_cursorIndexOfIds);
        _result.name_list = _cursor.getString(_cursorIndexOfNameList);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
