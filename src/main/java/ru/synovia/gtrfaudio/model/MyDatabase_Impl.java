/*
 * Room database implementation that opens the SQLite file with six tables (sections, compilations,
 * audio, files, favorites and favorite lists) and hands out one DAO per table. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates, drops and validates the schema at version 2, then
 * asks the configured factory for the real open helper. The same six table names appear in
 * createAllTables, dropAllTables, validateMigration, createInvalidationTracker and clearAllTables,
 * so a table that is added or renamed must be changed in all of them together. DAO getters create
 * their instances lazily and cache them in volatile fields shared across threads.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class MyDatabase_Impl extends MyDatabase {
  /**
   * Each DAO field starts null and is filled at most once by its getter. Volatile makes the write
   * done inside the lock visible to threads that read the field without locking.
   */
  private volatile SectionsDao _sectionsDao;

  private volatile CompilationDao _compilationDao;

  private volatile AudioDao _audioDao;

  private volatile FileDao _fileDao;

  private volatile FavoriteDao _favoriteDao;

  private volatile FavoriteListDao _favoriteListDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 2 is the schema version. On open, RoomOpenHelper compares the
    // identity hash stored in room_master_table with the first hash passed at the end of this
    // constructor, and with the second as a fallback, to reject a file whose schema does not match
    // this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every primary key is INTEGER AUTOINCREMENT, so a row inserted with a null key gets a new
        // id that SQLite never reuses. IF NOT EXISTS keeps each statement harmless when the table
        // is already there.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SectionModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `code` TEXT, `title` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CompilationModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `compilation_id` INTEGER NOT NULL, `title` TEXT, `all_audio` INTEGER NOT NULL, `free_audio` INTEGER NOT NULL, `code` TEXT, `img164x92` TEXT, `img328x184` TEXT, `img492x276` TEXT, `img656x368` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AudioModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audio_id` INTEGER NOT NULL, `title` TEXT, `year` INTEGER NOT NULL, `short_description` TEXT, `full_description` TEXT, `monetization_status` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `sum_size` INTEGER NOT NULL, `compilation_id` INTEGER NOT NULL, `author` TEXT, `text_author` TEXT, `artists` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FileModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `title` TEXT, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `compilation_id` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FavoriteModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audio_id` INTEGER NOT NULL, `compilation_id` INTEGER NOT NULL, `ids` INTEGER NOT NULL, `name_list` TEXT)");
        // FavoriteListModel is the only table whose key is named ids. FavoriteModel also has an
        // ids column, but there it is a plain NOT NULL integer with no foreign key to this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FavoriteListModel` (`ids` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT)");
        // room_master_table holds the identity hash written below, which the open helper reads
        // back on later opens. INSERT OR REPLACE keeps a single row at that id, so re-running
        // creation does not add duplicates.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"dbfdf31bf438784050737cdcf6be5391\")");
      }

      // Drops the six entity tables but leaves room_master_table. Room uses this when it recreates
      // the schema instead of migrating it.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `SectionModel`");
        _db.execSQL("DROP TABLE IF EXISTS `CompilationModel`");
        _db.execSQL("DROP TABLE IF EXISTS `AudioModel`");
        _db.execSQL("DROP TABLE IF EXISTS `FileModel`");
        _db.execSQL("DROP TABLE IF EXISTS `FavoriteModel`");
        _db.execSQL("DROP TABLE IF EXISTS `FavoriteListModel`");
      }

      // Runs only after createAllTables on a brand-new file. It forwards the event to each
      // callback registered on the database builder, in registration order. A null list means no
      // callbacks were registered.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored first so that the invalidation tracker setup and the callbacks
        // that follow act on the database that was just opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations. For each table it builds the expected TableInfo from this code's
      // schema and reads the actual one from the file with TableInfo.read. On the first mismatch,
      // starting with SectionModel, it throws IllegalStateException carrying both descriptions,
      // which stops the open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsSectionModel = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are name, SQL type, NOT NULL flag and primary-key position. uid has
        // position 1 because it is the only key column, and 0 marks columns outside the key. TEXT
        // columns are passed false to match their nullable CREATE definitions.
        _columnsSectionModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsSectionModel.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        _columnsSectionModel.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        // Both sets are empty because no table declares foreign keys or indices. equals compares
        // them too, so an index added to a table must also be listed here or validation fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSectionModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSectionModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSectionModel = new TableInfo("SectionModel", _columnsSectionModel, _foreignKeysSectionModel, _indicesSectionModel);
        final TableInfo _existingSectionModel = TableInfo.read(_db, "SectionModel");
        if (! _infoSectionModel.equals(_existingSectionModel)) {
          throw new IllegalStateException("Migration didn't properly handle SectionModel(ru.synovia.gtrfaudio.model.SectionsModel.SectionModel).\n"
                  + " Expected:\n" + _infoSectionModel + "\n"
                  + " Found:\n" + _existingSectionModel);
        }
        // Each expected column must mirror the CREATE TABLE statement exactly, since equals
        // compares names, types, nullability and key positions. The capacity of 10 equals
        // CompilationModel's column count.
        final HashMap<String, TableInfo.Column> _columnsCompilationModel = new HashMap<String, TableInfo.Column>(10);
        _columnsCompilationModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsCompilationModel.put("compilation_id", new TableInfo.Column("compilation_id", "INTEGER", true, 0));
        _columnsCompilationModel.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsCompilationModel.put("all_audio", new TableInfo.Column("all_audio", "INTEGER", true, 0));
        _columnsCompilationModel.put("free_audio", new TableInfo.Column("free_audio", "INTEGER", true, 0));
        _columnsCompilationModel.put("code", new TableInfo.Column("code", "TEXT", false, 0));
        _columnsCompilationModel.put("img164x92", new TableInfo.Column("img164x92", "TEXT", false, 0));
        _columnsCompilationModel.put("img328x184", new TableInfo.Column("img328x184", "TEXT", false, 0));
        _columnsCompilationModel.put("img492x276", new TableInfo.Column("img492x276", "TEXT", false, 0));
        _columnsCompilationModel.put("img656x368", new TableInfo.Column("img656x368", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCompilationModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCompilationModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCompilationModel = new TableInfo("CompilationModel", _columnsCompilationModel, _foreignKeysCompilationModel, _indicesCompilationModel);
        final TableInfo _existingCompilationModel = TableInfo.read(_db, "CompilationModel");
        if (! _infoCompilationModel.equals(_existingCompilationModel)) {
          throw new IllegalStateException("Migration didn't properly handle CompilationModel(ru.synovia.gtrfaudio.model.CompilationModel).\n"
                  + " Expected:\n" + _infoCompilationModel + "\n"
                  + " Found:\n" + _existingCompilationModel);
        }
        // AudioModel, FileModel and FavoriteModel each hold compilation_id as a plain integer with
        // no recorded foreign key. The database therefore neither checks nor deletes rows that
        // point at a compilation.
        final HashMap<String, TableInfo.Column> _columnsAudioModel = new HashMap<String, TableInfo.Column>(13);
        _columnsAudioModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsAudioModel.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 0));
        _columnsAudioModel.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsAudioModel.put("year", new TableInfo.Column("year", "INTEGER", true, 0));
        _columnsAudioModel.put("short_description", new TableInfo.Column("short_description", "TEXT", false, 0));
        _columnsAudioModel.put("full_description", new TableInfo.Column("full_description", "TEXT", false, 0));
        _columnsAudioModel.put("monetization_status", new TableInfo.Column("monetization_status", "INTEGER", true, 0));
        _columnsAudioModel.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsAudioModel.put("sum_size", new TableInfo.Column("sum_size", "INTEGER", true, 0));
        _columnsAudioModel.put("compilation_id", new TableInfo.Column("compilation_id", "INTEGER", true, 0));
        _columnsAudioModel.put("author", new TableInfo.Column("author", "TEXT", false, 0));
        _columnsAudioModel.put("text_author", new TableInfo.Column("text_author", "TEXT", false, 0));
        _columnsAudioModel.put("artists", new TableInfo.Column("artists", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudioModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudioModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAudioModel = new TableInfo("AudioModel", _columnsAudioModel, _foreignKeysAudioModel, _indicesAudioModel);
        final TableInfo _existingAudioModel = TableInfo.read(_db, "AudioModel");
        if (! _infoAudioModel.equals(_existingAudioModel)) {
          throw new IllegalStateException("Migration didn't properly handle AudioModel(ru.synovia.gtrfaudio.model.AudioModel).\n"
                  + " Expected:\n" + _infoAudioModel + "\n"
                  + " Found:\n" + _existingAudioModel);
        }
        final HashMap<String, TableInfo.Column> _columnsFileModel = new HashMap<String, TableInfo.Column>(7);
        _columnsFileModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsFileModel.put("file_id", new TableInfo.Column("file_id", "INTEGER", true, 0));
        _columnsFileModel.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsFileModel.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsFileModel.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsFileModel.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 0));
        _columnsFileModel.put("compilation_id", new TableInfo.Column("compilation_id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileModel = new TableInfo("FileModel", _columnsFileModel, _foreignKeysFileModel, _indicesFileModel);
        final TableInfo _existingFileModel = TableInfo.read(_db, "FileModel");
        if (! _infoFileModel.equals(_existingFileModel)) {
          throw new IllegalStateException("Migration didn't properly handle FileModel(ru.synovia.gtrfaudio.model.FileModel).\n"
                  + " Expected:\n" + _infoFileModel + "\n"
                  + " Found:\n" + _existingFileModel);
        }
        final HashMap<String, TableInfo.Column> _columnsFavoriteModel = new HashMap<String, TableInfo.Column>(5);
        _columnsFavoriteModel.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsFavoriteModel.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 0));
        _columnsFavoriteModel.put("compilation_id", new TableInfo.Column("compilation_id", "INTEGER", true, 0));
        _columnsFavoriteModel.put("ids", new TableInfo.Column("ids", "INTEGER", true, 0));
        _columnsFavoriteModel.put("name_list", new TableInfo.Column("name_list", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteModel = new TableInfo("FavoriteModel", _columnsFavoriteModel, _foreignKeysFavoriteModel, _indicesFavoriteModel);
        final TableInfo _existingFavoriteModel = TableInfo.read(_db, "FavoriteModel");
        if (! _infoFavoriteModel.equals(_existingFavoriteModel)) {
          throw new IllegalStateException("Migration didn't properly handle FavoriteModel(ru.synovia.gtrfaudio.model.FavoriteModel).\n"
                  + " Expected:\n" + _infoFavoriteModel + "\n"
                  + " Found:\n" + _existingFavoriteModel);
        }
        final HashMap<String, TableInfo.Column> _columnsFavoriteListModel = new HashMap<String, TableInfo.Column>(2);
        // In this table the key column is ids rather than uid, so key position 1 is set on ids.
        _columnsFavoriteListModel.put("ids", new TableInfo.Column("ids", "INTEGER", true, 1));
        _columnsFavoriteListModel.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteListModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteListModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteListModel = new TableInfo("FavoriteListModel", _columnsFavoriteListModel, _foreignKeysFavoriteListModel, _indicesFavoriteListModel);
        final TableInfo _existingFavoriteListModel = TableInfo.read(_db, "FavoriteListModel");
        if (! _infoFavoriteListModel.equals(_existingFavoriteListModel)) {
          throw new IllegalStateException("Migration didn't properly handle FavoriteListModel(ru.synovia.gtrfaudio.model.FavoriteListModel).\n"
                  + " Expected:\n" + _infoFavoriteListModel + "\n"
                  + " Found:\n" + _existingFavoriteListModel);
        }
      }
    }, "dbfdf31bf438784050737cdcf6be5391", "2d00cc110650f6a2a2628866b4da6271");
    // The file name and the open callback go into the SQLite configuration. A null name in the
    // Room configuration gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the Room configuration builds the actual helper, so the SQLite
    // implementation can change without touching this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker watches these six tables so that observers of queries on them are notified after
    // writes. A table left out here would never trigger refreshes.
    return new InvalidationTracker(this, "SectionModel","CompilationModel","AudioModel","FileModel","FavoriteModel","FavoriteListModel");
  }

  @Override
  public void clearAllTables() {
    // Deleting every row is blocking work, so calling this on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All six deletes run in one transaction: either every table is emptied or, if a delete fails,
    // none is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SectionModel`");
      _db.execSQL("DELETE FROM `CompilationModel`");
      _db.execSQL("DELETE FROM `AudioModel`");
      _db.execSQL("DELETE FROM `FileModel`");
      _db.execSQL("DELETE FROM `FavoriteModel`");
      _db.execSQL("DELETE FROM `FavoriteListModel`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This finally block runs even after a failure. A full WAL checkpoint moves logged changes
      // into the main file, and the cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open. Otherwise it shrinks the file after the deletes.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking. The unlocked read serves the common case, and the second null check
   * under the lock stops two threads that both saw null from creating two DAOs. The other five
   * getters follow the same pattern.
   */
  @Override
  public SectionsDao getSectionsDao() {
    if (_sectionsDao != null) {
      return _sectionsDao;
    } else {
      synchronized(this) {
        if(_sectionsDao == null) {
          _sectionsDao = new SectionsDao_Impl(this);
        }
        return _sectionsDao;
      }
    }
  }

  @Override
  public CompilationDao getCompilationDao() {
    if (_compilationDao != null) {
      return _compilationDao;
    } else {
      synchronized(this) {
        if(_compilationDao == null) {
          _compilationDao = new CompilationDao_Impl(this);
        }
        return _compilationDao;
      }
    }
  }

  @Override
  public AudioDao getAudioDao() {
    if (_audioDao != null) {
      return _audioDao;
    } else {
      synchronized(this) {
        if(_audioDao == null) {
          _audioDao = new AudioDao_Impl(this);
        }
        return _audioDao;
      }
    }
  }

  @Override
  public FileDao getFileDao() {
    if (_fileDao != null) {
      return _fileDao;
    } else {
      synchronized(this) {
        if(_fileDao == null) {
          _fileDao = new FileDao_Impl(this);
        }
        return _fileDao;
      }
    }
  }

  @Override
  public FavoriteDao getFavoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized(this) {
        if(_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }

  @Override
  public FavoriteListDao getFavoriteListDao() {
    if (_favoriteListDao != null) {
      return _favoriteListDao;
    } else {
      synchronized(this) {
        if(_favoriteListDao == null) {
          _favoriteListDao = new FavoriteListDao_Impl(this);
        }
        return _favoriteListDao;
      }
    }
  }
}
