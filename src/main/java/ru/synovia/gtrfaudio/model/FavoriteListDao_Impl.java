/*
 * Implements FavoriteListDao for the FavoriteListModel table, whose rows pair an auto-assigned ids
 * key with a name. Inserts and entity deletes go through adapters keyed on ids. Delete-by-name,
 * delete-all and rename use shared statements that are compiled once in the constructor and
 * acquired and released per call. Each write runs in its own transaction on the given
 * RoomDatabase. Reads take a pooled query, map cursor rows onto new FavoriteListModel objects and
 * close the cursor in finally.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteListDao_Impl implements FavoriteListDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFavoriteListModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFavoriteListModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRow;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNameOfGroup;

  public FavoriteListDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteListModel = new EntityInsertionAdapter<FavoriteListModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) maps an ids of 0 to NULL so SQLite picks the key. A new group with ids 0
        // gets the next value, while an ids that already exists makes INSERT OR ABORT throw.
        return "INSERT OR ABORT INTO `FavoriteListModel`(`ids`,`name`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteListModel value) {
        stmt.bindLong(1, value.ids);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }
    };
    this.__deletionAdapterOfFavoriteListModel = new EntityDeletionOrUpdateAdapter<FavoriteListModel>(__db) {
      @Override
      public String createQuery() {
        // Deletes by ids alone, so the stored row is removed even when the passed object carries a
        // different name.
        return "DELETE FROM `FavoriteListModel` WHERE `ids` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoriteListModel value) {
        stmt.bindLong(1, value.ids);
      }
    };
    this.__preparedStmtOfDeleteRow = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favoritelistmodel WHERE name = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favoritelistmodel";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNameOfGroup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The SET placeholder comes first, so the new name binds at index 1 and the current name
        // at index 2.
        final String _query = "UPDATE favoritelistmodel SET name= ? WHERE name= ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(FavoriteListModel... list_favorit) {
    __db.beginTransaction();
    try {
      // All groups in the call are inserted in one transaction, so a failure on any of them rolls
      // back the whole batch.
      __insertionAdapterOfFavoriteListModel.insert(list_favorit);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(FavoriteListModel el) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFavoriteListModel.handle(el);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRow(String name) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRow.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null name is bound as NULL, and since name = NULL is never true in SQL, nothing is
      // deleted.
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      // Removes every group carrying this name, not just one, because nothing shown keeps names
      // unique.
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
  public void updateNameOfGroup(String current_name, String new_name) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNameOfGroup.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The binding order follows the SQL, new name first. Renaming "A" to "B" turns every row
      // named "A" into "B", and afterwards those rows match name lookups together with any
      // existing "B" rows.
      if (new_name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, new_name);
      }
      _argIndex = 2;
      // A null current name matches no row, so the update changes nothing.
      if (current_name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, current_name);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNameOfGroup.release(_stmt);
    }
  }

  @Override
  public List<FavoriteListModel> getAll() {
    final String _sql = "SELECT * FROM favoritelistmodel";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfIds = _cursor.getColumnIndexOrThrow("ids");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      // The list is presized to the row count, so an empty table returns an empty list.
      final List<FavoriteListModel> _result = new ArrayList<FavoriteListModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoriteListModel _item;
        _item = new FavoriteListModel();
        _item.ids = _cursor.getLong(_cursorIndexOfIds);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public FavoriteListModel check(String name) {
    final String _sql = "SELECT * FROM favoritelistmodel WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfIds = _cursor.getColumnIndexOrThrow("ids");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final FavoriteListModel _result;
      // Only the first row with this name is returned; null means no group has it.
      if(_cursor.moveToFirst()) {
        _result = new FavoriteListModel();
        _result.ids = _cursor.getLong(_cursorIndexOfIds);
        _result.name = _cursor.getString(_cursorIndexOfName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }
}
