/*
 * Implements the compilation DAO on a RoomDatabase by mapping CompilationModel objects to table
 * rows and back. Inserts, single deletes and the full clear each run in their own transaction,
 * which is committed only if the statement returns normally. The four reads bind at most one
 * argument into a pooled query and read the cursor either into a list of models or into one
 * scalar. Cursors and pooled queries are closed in finally blocks, so no method leaves anything
 * open for the caller.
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
public final class CompilationDao_Impl implements CompilationDao {
  // Shared by every method; transactions, queries and the write helpers all run through it.
  private final RoomDatabase __db;

  // Writes the ten stored columns of a CompilationModel; it is built once in the constructor.
  private final EntityInsertionAdapter __insertionAdapterOfCompilationModel;

  // Removes one row matched by uid.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCompilationModel;

  // The argument-free DELETE behind deleteAll, acquired and released on each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the write helpers; no SQL runs until a DAO method is called.
  public CompilationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCompilationModel = new EntityInsertionAdapter<CompilationModel>(__db) {
      @Override
      public String createQuery() {
        // Ten placeholders for ten columns. The first is wrapped in nullif, so a uid of 0 becomes
        // NULL and SQLite picks the key, while OR ABORT makes a duplicate uid throw. Only the four
        // flat image columns are written; img_urls and audio_list have no column.
        return "INSERT OR ABORT INTO `CompilationModel`(`uid`,`compilation_id`,`title`,`all_audio`,`free_audio`,`code`,`img164x92`,`img328x184`,`img492x276`,`img656x368`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompilationModel value) {
        // Binding order must follow the column list above, one 1-based index per column.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.compilation_id);
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        stmt.bindLong(4, value.all_audio);
        stmt.bindLong(5, value.free_audio);
        if (value.code == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.code);
        }
        // Each image URL may be absent; a null field is stored as SQL NULL rather than passed to
        // bindString.
        if (value.img164x92 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.img164x92);
        }
        if (value.img328x184 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.img328x184);
        }
        if (value.img492x276 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.img492x276);
        }
        if (value.img656x368 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.img656x368);
        }
      }
    };
    this.__deletionAdapterOfCompilationModel = new EntityDeletionOrUpdateAdapter<CompilationModel>(__db) {
      @Override
      public String createQuery() {
        // Only uid is compared, so two objects with the same uid delete the same row whatever
        // their other fields hold.
        return "DELETE FROM `CompilationModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompilationModel value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM compilationmodel";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(CompilationModel... compilations) {
    // The varargs are inserted as one transaction; if an insert aborts midway,
    // setTransactionSuccessful never runs and endTransaction discards the whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCompilationModel.insert(compilations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CompilationModel user) {
    __db.beginTransaction();
    try {
      // handle binds the object's uid and runs the delete; a missing row simply deletes nothing.
      __deletionAdapterOfCompilationModel.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is taken before the transaction and released in the finally after
    // endTransaction, so it is returned to the shared slot even when the delete fails.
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
  public List<CompilationModel> getAll() {
    final String _sql = "SELECT * FROM compilationmodel";
    // No placeholders, so nothing is bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved once by name; getColumnIndexOrThrow throws if a column the
      // model expects is missing from the result.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfAllAudio = _cursor.getColumnIndexOrThrow("all_audio");
      final int _cursorIndexOfFreeAudio = _cursor.getColumnIndexOrThrow("free_audio");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfImg164x92 = _cursor.getColumnIndexOrThrow("img164x92");
      final int _cursorIndexOfImg328x184 = _cursor.getColumnIndexOrThrow("img328x184");
      final int _cursorIndexOfImg492x276 = _cursor.getColumnIndexOrThrow("img492x276");
      final int _cursorIndexOfImg656x368 = _cursor.getColumnIndexOrThrow("img656x368");
      // Pre-sized to the row count; an empty table gives an empty list, never null.
      final List<CompilationModel> _result = new ArrayList<CompilationModel>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CompilationModel _item;
        // Each row becomes a new CompilationModel; img_urls and audio_list stay null because they
        // have no column.
        _item = new CompilationModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.all_audio = _cursor.getInt(_cursorIndexOfAllAudio);
        _item.free_audio = _cursor.getInt(_cursorIndexOfFreeAudio);
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.img164x92 = _cursor.getString(_cursorIndexOfImg164x92);
        _item.img328x184 = _cursor.getString(_cursorIndexOfImg328x184);
        _item.img492x276 = _cursor.getString(_cursorIndexOfImg492x276);
        _item.img656x368 = _cursor.getString(_cursorIndexOfImg656x368);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CompilationModel> getAllFromSection(String code) {
    final String _sql = "SELECT * FROM compilationmodel WHERE code LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null code is bound as SQL NULL, and LIKE against NULL matches no row, so a null code
    // yields an empty list.
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      // LIKE treats % and _ in code as wildcards, and SQLite compares ASCII letters
      // case-insensitively, so the value "a" also matches a row whose code is "A".
      _statement.bindString(_argIndex, code);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfAllAudio = _cursor.getColumnIndexOrThrow("all_audio");
      final int _cursorIndexOfFreeAudio = _cursor.getColumnIndexOrThrow("free_audio");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfImg164x92 = _cursor.getColumnIndexOrThrow("img164x92");
      final int _cursorIndexOfImg328x184 = _cursor.getColumnIndexOrThrow("img328x184");
      final int _cursorIndexOfImg492x276 = _cursor.getColumnIndexOrThrow("img492x276");
      final int _cursorIndexOfImg656x368 = _cursor.getColumnIndexOrThrow("img656x368");
      final List<CompilationModel> _result = new ArrayList<CompilationModel>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CompilationModel _item;
        _item = new CompilationModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.all_audio = _cursor.getInt(_cursorIndexOfAllAudio);
        _item.free_audio = _cursor.getInt(_cursorIndexOfFreeAudio);
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.img164x92 = _cursor.getString(_cursorIndexOfImg164x92);
        _item.img328x184 = _cursor.getString(_cursorIndexOfImg328x184);
        _item.img492x276 = _cursor.getString(_cursorIndexOfImg492x276);
        _item.img656x368 = _cursor.getString(_cursorIndexOfImg656x368);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getTitle(int id) {
    // Only the title column is selected, so its value is read at index 0.
    final String _sql = "SELECT title FROM compilationmodel WHERE compilation_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // Returns the first matching row's title, or null when no compilation has that id; a stored
      // NULL title also reads as null.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount(String code) {
    // SUM without GROUP BY always produces exactly one row. Example: two matching rows with
    // all_audio 5 and 7 give 12.
    final String _sql = "SELECT SUM(all_audio) FROM compilationmodel WHERE code LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (code == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, code);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // Fallback for a cursor with no row; because the aggregate always returns a row, this
        // branch applies only if the cursor is empty.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
