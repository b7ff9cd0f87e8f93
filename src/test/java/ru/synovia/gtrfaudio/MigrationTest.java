/*
 * Builds the database file a version-1 install leaves behind, by hand with that release's five
 * tables and one favourite, and then starts the app on it so that the app's own open upgrades it.
 * The checks then run on a worker thread: a favourite list can be inserted, and the old favourite
 * is read back with the columns it gained.
 */
package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;

import ru.synovia.gtrfaudio.model.FavoriteListModel;
import ru.synovia.gtrfaudio.model.FavoriteModel;

/** A version-1 database, as the previous release left it, opened by the app. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Test
    public void aVersionOneDatabaseGetsTheListsAndKeepsItsFavourites() throws Exception {
        // The file name has to be the one the app opens. The file is written before Host.launch(),
        // so the app finds an existing database and not an empty one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("populus-database"), null);
        old.execSQL("CREATE TABLE `SectionModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `code` TEXT, `title` TEXT)");
        old.execSQL("CREATE TABLE `CompilationModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `compilation_id` INTEGER NOT NULL, `title` TEXT, `all_audio` INTEGER NOT NULL, `free_audio` INTEGER NOT NULL, `code` TEXT, `img164x92` TEXT, `img328x184` TEXT, `img492x276` TEXT, `img656x368` TEXT)");
        old.execSQL("CREATE TABLE `AudioModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audio_id` INTEGER NOT NULL, `title` TEXT, `year` INTEGER NOT NULL, `short_description` TEXT, `full_description` TEXT, `monetization_status` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `sum_size` INTEGER NOT NULL, `compilation_id` INTEGER NOT NULL, `author` TEXT, `text_author` TEXT, `artists` TEXT)");
        old.execSQL("CREATE TABLE `FileModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_id` INTEGER NOT NULL, `title` TEXT, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `compilation_id` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `FavoriteModel` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `audio_id` INTEGER NOT NULL, `compilation_id` INTEGER NOT NULL)");
        // This is the single row whose survival the assertions check.
        old.execSQL("INSERT INTO FavoriteModel (audio_id, compilation_id) VALUES (1011, 101)");
        // The stored version is what the app compares with its current schema on open. Setting it
        // to 1 marks the file as the previous release's.
        old.setVersion(1);
        old.close();

        MainActivity activity = Host.launch();
        // The database calls run on one worker thread. get() blocks until they finish and rethrows
        // any failure as an ExecutionException.
        List<FavoriteModel> favourites = Executors.newSingleThreadExecutor().submit(() -> {
            FavoriteListModel list = new FavoriteListModel();
            list.name = "Вечер";
            // The insert succeeds only if the upgrade created the favourite-list table.
            activity.db.getFavoriteListDao().insertAll(list);
            return activity.db.getFavoriteDao().getAll();
        }).get();
        assertEquals(1, favourites.size());
        assertEquals(1011, favourites.get(0).audio_id);
        // The columns the upgrade added hold 0 and null on the row that was carried over.
        assertEquals(0, favourites.get(0).ids);
        assertNull(favourites.get(0).name_list);
    }
}
