package ru.synovia.gtrfaudio;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import java.io.IOException;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.api.DataApi;
import ru.synovia.gtrfaudio.core.BaseActivity;
import ru.synovia.gtrfaudio.core.BaseApi;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.CompilationModel;
import ru.synovia.gtrfaudio.model.FileModel;
import ru.synovia.gtrfaudio.model.SectionsModel;
import ru.synovia.gtrfaudio.utils.Utils;

/**
 * Shows the splash layout while the catalogue is synced, then always hands off to MainActivity,
 * unless a 406 retry or a "Повторить" press starts another round.
 */
public class SplashActivity extends BaseActivity {

    private Retrofit retrofit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        retrofit = new Retrofit.Builder()
                .baseUrl(BaseApi.SERVER)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        getData(0);
    }

    /**
     * delta is subtracted from the local clock in seconds. The first call passes 0, and a 406 retry
     * passes the number the server returned, so the signed time can be corrected for clock drift.
     */
    private void getData(int delta) {

        // request is signed with md5 of the timestamp and a shared salt
        int time = (int) (new Date().getTime() / 1000) - delta;
        String key = Utils.md5(time + "API_SALT_PLACEHOLDER");
        // The stored Last-Modified value is sent so the server can answer 304. An empty string
        // means no catalogue has been stored yet.
        String lastModified = Utils.getSharedPreferences(SplashActivity.this).getString(BaseApi.SERVER + "datal", "");
        retrofit.create(DataApi.class).getData(time + "", key, lastModified).enqueue(new Callback<SectionsModel>() {
            @Override
            public void onResponse(Call<SectionsModel> call, Response<SectionsModel> response) {
                // Any other code, such as 500, is handled as a failure.
                if (response.code() == 304) {
                    runMainActivity();
                } else if (response.code() == 406) {
                    try {
                        // Retries with the error body read as an integer offset; a body that can't
                        // be read as one is handled as a failure.
                        getData(Integer.valueOf(response.errorBody().string()));
                    } catch (IOException | NumberFormatException e) {
                        e.printStackTrace();
                        onFailure(call, e);
                    }
                } else if (response.code() == 200) {

                    String mod = response.headers().get("Last-Modified");

                    // The Room work runs off the main thread. runMainActivity is called from this
                    // worker thread too. The header is saved after the rows are written, so a write
                    // that stops partway is fetched again at the next launch.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The four tables are wiped before any insert, so the stored data
                            // always mirrors the latest 200 response and never mixes with older
                            // rows.
                            db.getSectionsDao().deleteAll();
                            db.getCompilationDao().deleteAll();
                            db.getAudioDao().deleteAll();
                            db.getFileDao().deleteAll();

                            for (SectionsModel.SectionModel section : response.body().sections) {

                                for (CompilationModel compilation : section.compilations) {

                                    // Children are given their parent ids before insertion,
                                    // because the nested JSON carries only the parent link
                                    // implicitly. Files get both audio_id and compilation_id, the
                                    // second copied from the audio set just above.
                                    for (AudioModel audio : compilation.audio_list) {
                                        audio.compilation_id = compilation.compilation_id;
                                        for (FileModel file : audio.files) {
                                            file.audio_id = audio.audio_id;
                                            file.compilation_id = audio.compilation_id;
                                            db.getFileDao().insertAll(file);
                                        }
                                        db.getAudioDao().insertAll(audio);
                                    }
                                    // Section code is copied onto each compilation so compilations
                                    // can be queried by section without a join.
                                    compilation.code = section.code;

                                    // img_urls may be absent. The flat image columns then keep
                                    // whatever Gson left in them, and the adapter builds its URL
                                    // from those fields.
                                    if(compilation.img_urls!=null){
                                        compilation.img164x92=compilation.img_urls.img164x92;
                                        compilation.img328x184=compilation.img_urls.img328x184;
                                        compilation.img492x276=compilation.img_urls.img492x276;
                                        compilation.img656x368=compilation.img_urls.img656x368;
                                    }

                                    db.getCompilationDao().insertAll(compilation);
                                }
                                db.getSectionsDao().insertAll(section);
                            }
                            Utils.getSharedPreferencesEditor(SplashActivity.this).putString(BaseApi.SERVER + "datal", mod).commit();
                            runMainActivity();
                        }
                    });
                    thread.start();
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<SectionsModel> call, Throwable t) {
                // No dialog is shown unless the activity is at least RESUMED; a failure that
                // arrives while backgrounded syncs again when the splash is back (onResume).
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    syncOnReturn = true;
                    return;
                }
                String lastModified = Utils.getSharedPreferences(SplashActivity.this).getString(BaseApi.SERVER + "datal", "");

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCancelable(false);
                // A non-empty Last-Modified means a catalogue was loaded before, so the user may
                // continue offline. With no stored data the only way out is to retry.
                if (lastModified.length() > 0) {
                    alertDialog.setMessage("Выключите \"режим полета\" или проверьте подключение к Интернету");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runMainActivity();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Настройки", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // NEW_TASK opens system settings outside this task. The dialog is
                            // dismissed, and coming back syncs again (onResume).
                            syncOnReturn = true;
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                } else {
                    alertDialog.setMessage("Данные не загружены");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Повторить", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getData(0);
                        }
                    });
                }
                alertDialog.show();
            }
        });
    }

    /** Set when a failure comes while the splash is not in front, or sends the user to the settings. */
    private boolean syncOnReturn;

    @Override
    protected void onResume() {
        super.onResume();
        if (syncOnReturn) {
            syncOnReturn = false;
            getData(0);
        }
    }

    /**
     * finish() removes the splash so Back from MainActivity does not return here.
     */
    private void runMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
