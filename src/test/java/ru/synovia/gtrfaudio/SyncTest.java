package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.synovia.gtrfaudio.core.BaseApi;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.CompilationModel;
import ru.synovia.gtrfaudio.model.FileModel;
import ru.synovia.gtrfaudio.model.SectionsModel;
import ru.synovia.gtrfaudio.utils.Utils;

/** J1: the catalogue sync that SplashActivity runs at launch, and its branches. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private SplashActivity splash;

    @Before
    public void backend() {
        Host.backend().clockOffset = 0;
    }

    @After
    public void backendUp() {
        Host.startBackend();
    }

    private Intent sync() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return started();
    }

    private Intent started() {
        Intent[] started = new Intent[1];
        Host.waitUntil(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return started[0];
    }

    private AlertDialog dialog() {
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void syncWritesTheCatalogueAndOpensTheMainScreen() {
        Intent main = sync();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Host.waitUntil(splash::isFinishing);
        List<SectionsModel.SectionModel> sections = AppTest.query(() -> splash.db.getSectionsDao().getAll());
        assertEquals(4, sections.size());
        List<CompilationModel> junior = AppTest.query(() -> splash.db.getCompilationDao().getAllFromSection("junior"));
        assertEquals(2, junior.size());
        assertEquals("/img/328x184/201.jpg", junior.get(0).img328x184);
        List<AudioModel> audio = AppTest.query(() -> splash.db.getAudioDao().getAll(201));
        assertEquals(5, audio.size());
        List<FileModel> files = AppTest.query(() -> splash.db.getFileDao().getAll(201, audio.get(0).audio_id));
        assertFalse(files.isEmpty());
        assertEquals(audio.get(0).compilation_id, files.get(0).compilation_id);
        assertFalse(Utils.getSharedPreferences(splash).getString(BaseApi.SERVER + "datal", "").isEmpty());
    }

    @Test
    public void notModifiedOpensTheMainScreenAndKeepsTheTables() {
        sync();
        long uid = AppTest.query(() -> splash.db.getSectionsDao().getAll()).get(0).uid;
        Intent main = sync();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(uid, (long) AppTest.query(() -> splash.db.getSectionsDao().getAll()).get(0).uid);
    }

    @Test
    public void aClockOffByMoreThanAMinuteIsRetriedWithTheServersDifference() {
        Host.backend().clockOffset = 3600;
        int before = Host.backend().requests.size();
        assertNotNull(sync());
        assertEquals(2, Host.backend().requests.size() - before);
        assertEquals(4, (int) AppTest.query(() -> splash.db.getSectionsDao().getAll().size()));
    }

    @Test
    public void failureWithASavedCatalogueOffersToGoOnOrToOpenTheSettings() {
        sync();
        Host.stopBackend();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog();
        assertEquals("Настройки", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void failureWithoutACatalogueOffersARetryThatSyncs() {
        Host.stopBackend();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog();
        assertEquals("Данные не загружены", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Host.startBackend();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }
}
