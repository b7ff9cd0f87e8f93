/*
 * Runs a database task off the main thread and delivers its result on the UI thread, starting as
 * soon as the object is constructed. The task receives the db field of the passed activity, which
 * must be a MainActivity or the cast fails on the worker thread.
 */
package ru.synovia.gtrfaudio.core;

import android.app.Activity;
import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.model.MyDatabase;

public class RoomThreade<T> {
    public RoomThreade(final Activity activity, final BackgroundTask<T> backgroundTask, final UiTask<T> uiTask) {
        getDB(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final T obj = backgroundTask.doInBackground(((MainActivity) activity).db);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the background task returns, with its result even when that
                        // is null.
                        uiTask.runOnUIThread(obj);
                    }
                });
            }
        }).start();
    }

    private MyDatabase getDB(Context context) {
        RoomDatabase.Builder builder = Room.databaseBuilder(context,
                MyDatabase.class, "populus-database");
        builder.addMigrations(MyDatabase.MIGRATION_1_2);
        return (MyDatabase) builder.build();
    }

    public interface BackgroundTask<T> {
         T doInBackground(final MyDatabase db);
    }

    public interface UiTask<T> {
        void runOnUIThread(final T obj);
    }
}
