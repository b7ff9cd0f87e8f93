/*
 * Implements FileDao on the FileModel table, which stores file records with a title, duration and
 * size tied to an audio_id and compilation_id. Inserts and entity deletes go through adapters
 * built in the constructor. Delete-all uses a shared statement acquired and released per call.
 * Both getAll overloads bind their ids to a pooled query and map each cursor row onto a new
 * FileModel. Each write runs in its own transaction on the RoomDatabase passed in.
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
public final class FileDao_Impl implements FileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFileModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFileModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileModel = new EntityInsertionAdapter<FileModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so SQLite assigns the key; a nonzero uid that
        // already exists makes the insert throw.
        return "INSERT OR ABORT INTO `FileModel`(`uid`,`file_id`,`title`,`duration`,`size`,`audio_id`,`compilation_id`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileModel value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.file_id);
        // Only title can be null; the other fields are primitives bound as integers.
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        stmt.bindLong(4, value.duration);
        stmt.bindLong(5, value.size);
        stmt.bindLong(6, value.audio_id);
        stmt.bindLong(7, value.compilation_id);
      }
    };
    this.__deletionAdapterOfFileModel = new EntityDeletionOrUpdateAdapter<FileModel>(__db) {
      @Override
      public String createQuery() {
        // Deletes by uid only; the rest of the passed FileModel is not compared.
        return "DELETE FROM `FileModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileModel value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM filemodel";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(FileModel... files) {
    __db.beginTransaction();
    try {
      // The batch runs in one transaction, so if a later file fails, earlier ones from the same
      // call are rolled back.
      __insertionAdapterOfFileModel.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(FileModel file) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFileModel.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired outside the try and released after endTransaction in finally, so
    // it goes back for reuse even if the delete throws.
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
  public List<FileModel> getAll(int compilation_id, int audio_id) {
    final String _sql = "SELECT * FROM filemodel WHERE compilation_id = ? AND audio_id = ?";
    // The argument count 2 must match the placeholders; compilation_id binds first because it
    // comes first in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, compilation_id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, audio_id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws at once if the table lacks a column the entity expects.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("file_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfAudioId = _cursor.getColumnIndexOrThrow("audio_id");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      // The list is presized to the row count, so no match gives an empty list, not null.
      final List<FileModel> _result = new ArrayList<FileModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileModel _item;
        _item = new FileModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.file_id = _cursor.getInt(_cursorIndexOfFileId);
        // Title may come back null; the numeric columns are read as int to match the entity
        // fields.
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.duration = _cursor.getInt(_cursorIndexOfDuration);
        _item.size = _cursor.getInt(_cursorIndexOfSize);
        _item.audio_id = _cursor.getInt(_cursorIndexOfAudioId);
        _item.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileModel> getAll(int audio_id) {
    // Uses the same mapping as the two-key lookup but filters only by audio_id, so matching files
    // from every compilation are returned.
    final String _sql = "SELECT * FROM filemodel WHERE audio_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, audio_id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("file_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfAudioId = _cursor.getColumnIndexOrThrow("audio_id");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      final List<FileModel> _result = new ArrayList<FileModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileModel _item;
        _item = new FileModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.file_id = _cursor.getInt(_cursorIndexOfFileId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.duration = _cursor.getInt(_cursorIndexOfDuration);
        _item.size = _cursor.getInt(_cursorIndexOfSize);
        _item.audio_id = _cursor.getInt(_cursorIndexOfAudioId);
        _item.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether or not mapping succeeded.
      _cursor.close();
      _statement.release();
    }
  }
}
