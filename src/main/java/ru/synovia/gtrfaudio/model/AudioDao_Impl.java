/*
 * Implements the audio DAO against a RoomDatabase by mapping AudioModel objects to table rows and
 * back. The constructor builds the write helpers once; insertAll, delete and deleteAll then each
 * run in their own transaction, which is committed only if the statement returns normally. The two
 * reads bind their one argument into a pooled query, walk the cursor and copy each column into a
 * new AudioModel. Every acquired statement, cursor and pooled query is released in a finally
 * block, so callers have nothing to close.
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
public final class AudioDao_Impl implements AudioDao {
  // Shared by every method; transactions, queries and the write helpers all run through it.
  private final RoomDatabase __db;

  // Builds and binds the INSERT used by insertAll; it is created once and kept for the DAO's
  // lifetime.
  private final EntityInsertionAdapter __insertionAdapterOfAudioModel;

  // Deletes by uid only; see its query below.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAudioModel;

  // Used only by deleteAll, and acquired and released around each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the three write helpers from the given database; nothing is executed here.
  public AudioDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioModel = new EntityInsertionAdapter<AudioModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `AudioModel`(`uid`,`audio_id`,`title`,`year`,`short_description`,`full_description`,`monetization_status`,`duration`,`sum_size`,`compilation_id`,`author`,`text_author`,`artists`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioModel value) {
        // Placeholders are 1-based and follow the column order of the INSERT above; editing one
        // list without the other shifts values into the wrong columns.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.audio_id);
        // bindString is never given null; a null field is stored as SQL NULL instead.
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        stmt.bindLong(4, value.year);
        if (value.short_description == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.short_description);
        }
        if (value.full_description == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.full_description);
        }
        // SQLite has no boolean type, so the flag is written as 1 for true and 0 for false.
        final int _tmp;
        _tmp = value.monetization_status ? 1 : 0;
        stmt.bindLong(7, _tmp);
        stmt.bindLong(8, value.duration);
        stmt.bindLong(9, value.sum_size);
        stmt.bindLong(10, value.compilation_id);
        if (value.author == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.author);
        }
        if (value.text_author == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.text_author);
        }
        if (value.artists == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.artists);
        }
      }
    };
    this.__deletionAdapterOfAudioModel = new EntityDeletionOrUpdateAdapter<AudioModel>(__db) {
      @Override
      public String createQuery() {
        // Only uid is compared, so only the primary key of the passed object matters; an object
        // that still has uid 0 matches only a row whose uid is 0.
        return "DELETE FROM `AudioModel` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioModel value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Takes no arguments, so the same compiled statement can serve every deleteAll call.
        final String _query = "DELETE FROM audiomodel";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(AudioModel... audios) {
    // All rows of the varargs array go into one transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back the rows already written.
    // Example: if the second of three models reuses an existing uid, the table is left unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAudioModel.insert(audios);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AudioModel audio) {
    __db.beginTransaction();
    try {
      // handle binds the object's uid and runs the delete; when no row matches, nothing is removed
      // and nothing is thrown.
      __deletionAdapterOfAudioModel.handle(audio);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction begins and released in the finally only
    // after endTransaction, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row of the table; the affected-row count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<AudioModel> getAll(int compilation_id) {
    final String _sql = "SELECT * FROM audiomodel WHERE compilation_id LIKE ?";
    // Borrows a pooled query with room for one argument; the finally block returns it to the pool,
    // so it must not be kept after the method ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int is bound as a long at placeholder 1, the only argument.
    _statement.bindLong(_argIndex, compilation_id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if the result lacks any of them, so a column renamed in the model but not in the table
      // fails here.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfAudioId = _cursor.getColumnIndexOrThrow("audio_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfYear = _cursor.getColumnIndexOrThrow("year");
      final int _cursorIndexOfShortDescription = _cursor.getColumnIndexOrThrow("short_description");
      final int _cursorIndexOfFullDescription = _cursor.getColumnIndexOrThrow("full_description");
      final int _cursorIndexOfMonetizationStatus = _cursor.getColumnIndexOrThrow("monetization_status");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfSumSize = _cursor.getColumnIndexOrThrow("sum_size");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfTextAuthor = _cursor.getColumnIndexOrThrow("text_author");
      final int _cursorIndexOfArtists = _cursor.getColumnIndexOrThrow("artists");
      // Sized from the row count so the list need not grow in the loop; no matching rows gives an
      // empty list, never null.
      final List<AudioModel> _result = new ArrayList<AudioModel>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AudioModel _item;
        _item = new AudioModel();
        // Each row becomes a new AudioModel; files has no column and stays null on every returned
        // object.
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.audio_id = _cursor.getInt(_cursorIndexOfAudioId);
        // getString returns null for a NULL column, which matches the nullable String fields.
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.year = _cursor.getInt(_cursorIndexOfYear);
        _item.short_description = _cursor.getString(_cursorIndexOfShortDescription);
        _item.full_description = _cursor.getString(_cursorIndexOfFullDescription);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMonetizationStatus);
        // Any nonzero stored value reads back as true.
        _item.monetization_status = _tmp != 0;
        _item.duration = _cursor.getInt(_cursorIndexOfDuration);
        _item.sum_size = _cursor.getInt(_cursorIndexOfSumSize);
        _item.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _item.author = _cursor.getString(_cursorIndexOfAuthor);
        _item.text_author = _cursor.getString(_cursorIndexOfTextAuthor);
        _item.artists = _cursor.getString(_cursorIndexOfArtists);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query returns to the pool, on both the normal and the
      // exceptional path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AudioModel getByAudioId(int audio_id) {
    final String _sql = "SELECT * FROM audiomodel WHERE audio_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, audio_id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfAudioId = _cursor.getColumnIndexOrThrow("audio_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfYear = _cursor.getColumnIndexOrThrow("year");
      final int _cursorIndexOfShortDescription = _cursor.getColumnIndexOrThrow("short_description");
      final int _cursorIndexOfFullDescription = _cursor.getColumnIndexOrThrow("full_description");
      final int _cursorIndexOfMonetizationStatus = _cursor.getColumnIndexOrThrow("monetization_status");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfSumSize = _cursor.getColumnIndexOrThrow("sum_size");
      final int _cursorIndexOfCompilationId = _cursor.getColumnIndexOrThrow("compilation_id");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfTextAuthor = _cursor.getColumnIndexOrThrow("text_author");
      final int _cursorIndexOfArtists = _cursor.getColumnIndexOrThrow("artists");
      final AudioModel _result;
      // LIMIT 1 leaves at most one row; when moveToFirst finds none the method returns null, so
      // callers must check the result.
      if(_cursor.moveToFirst()) {
        final AudioModel _item;
        _item = new AudioModel();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.audio_id = _cursor.getInt(_cursorIndexOfAudioId);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.year = _cursor.getInt(_cursorIndexOfYear);
        _item.short_description = _cursor.getString(_cursorIndexOfShortDescription);
        _item.full_description = _cursor.getString(_cursorIndexOfFullDescription);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMonetizationStatus);
        _item.monetization_status = _tmp != 0;
        _item.duration = _cursor.getInt(_cursorIndexOfDuration);
        _item.sum_size = _cursor.getInt(_cursorIndexOfSumSize);
        _item.compilation_id = _cursor.getInt(_cursorIndexOfCompilationId);
        _item.author = _cursor.getString(_cursorIndexOfAuthor);
        _item.text_author = _cursor.getString(_cursorIndexOfTextAuthor);
        _item.artists = _cursor.getString(_cursorIndexOfArtists);
        _result = _item;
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
