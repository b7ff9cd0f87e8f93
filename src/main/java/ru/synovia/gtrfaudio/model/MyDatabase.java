/*
 * Room database over six entity tables at schema version 2, exposing one DAO per table through
 * abstract getters that Room implements. MIGRATION_1_2 upgrades a version 1 store by creating the
 * favorites-group table and adding two columns to favoritemodel.
 */
package ru.synovia.gtrfaudio.model;

import android.database.sqlite.SQLiteException;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import trikita.log.Log;

@Database(entities = {CompilationModel.class, AudioModel.class, SectionsModel.class, FileModel.class, FavoriteListModel.class, FavoriteModel.class},
        version = 2, exportSchema = false)
public abstract class MyDatabase extends RoomDatabase {
    public abstract CompilationDao getCompilationDao();
    public abstract AudioDao getAudioDao();
    public abstract SectionsDao getSectionsDao();
    public abstract FileDao getFileDao();
    public abstract FavoriteDao getFavoriteDao();
    public abstract FavoriteListDao getFavoriteListDao();

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // IF NOT EXISTS lets this step run on a store that already has the table.
            database.execSQL("CREATE TABLE IF NOT EXISTS favoritelistmodel " +
                    "(ids INTEGER primary key autoincrement not null, " +
                    " name TEXT)");
            // Each ALTER is wrapped separately, so an SQLiteException from one, such as the column
            // already existing, is logged and the other still runs.
            try {
                // SQLite needs a non-null default to add a NOT NULL column, so existing favorites
                // get ids 0.
                database.execSQL("ALTER TABLE  favoritemodel  ADD COLUMN ids INTEGER default 0 NOT NULL");
            } catch (SQLiteException e) {
                Log.w("TAG", "Altering favoritemodel - ids: " + e.getMessage());
            }
            try {
                // This column has no default, so favorites that predate it read back a null
                // name_list.
                database.execSQL("ALTER TABLE favoritemodel  ADD COLUMN name_list TEXT");
            } catch (SQLiteException e) {
                Log.w("TAG", "Altering favoritemodel - : name_list" + e.getMessage());
            }
        }
    };
}
