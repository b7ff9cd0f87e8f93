/*
 * Implements SectionsDao on the Room database passed in. An insertion adapter binds SectionModel
 * fields to a prepared INSERT, a shared statement is reused for DELETE, and getAll maps each
 * cursor row into a new SectionModel. Writes run inside database transactions, and each statement
 * or cursor taken is released or closed in a finally block.
 */
package ru.synovia.gtrfaudio.model;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.gtrfaudio.model.SectionsModel.SectionModel;

@SuppressWarnings("unchecked")
public final class SectionsDao_Impl implements SectionsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSectionModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SectionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSectionModel = new EntityInsertionAdapter<SectionModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns the next autoincrement key. A
        // SectionModel with uid 0 gets a new id, while uid 5 is stored as 5 and aborts if row 5
        // already exists.
        return "INSERT OR ABORT INTO `SectionModel`(`uid`,`code`,`title`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SectionModel value) {
        stmt.bindLong(1, value.uid);
        if (value.code == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.code);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sectionmodel";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(SectionModel... sections) {
    // One transaction covers the whole varargs batch. If any row aborts, setTransactionSuccessful
    // is skipped and endTransaction rolls back the rows already inserted. An empty array commits
    // nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSectionModel.insert(sections);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is borrowed from the shared holder and handed back in finally, even when the
    // delete throws.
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
  public List<SectionModel> getAll() {
    final String _sql = "SELECT * FROM sectionmodel";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfCode = _cursor.getColumnIndexOrThrow("code");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final List<SectionModel> _result = new ArrayList<SectionModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SectionModel _item;
        _item = new SectionModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        // getString returns null for a NULL code or title, matching the nullable columns.
        _item.code = _cursor.getString(_cursorIndexOfCode);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
