/*
 * Tests the catalogue sync that SplashActivity runs, using Robolectric against the backend from
 * Host. It covers a first full sync into the database, a repeat launch, a shifted server clock,
 * and failures with and without a saved catalogue. Each test launches the activity, then either
 * waits for the next started activity (started) or for a new AlertDialog (dialog) and presses its
 * buttons. answerAll puts a server with fixed answers on the backend's own port, so the app's
 * configured address reaches it. @After stops that server and restarts the backend, and @Before
 * clears the clock offset.
 */
package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.synovia.gtrfaudio.core.BaseApi;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.CompilationModel;
import ru.synovia.gtrfaudio.model.FileModel;
import ru.synovia.gtrfaudio.model.SectionsModel;
import ru.synovia.gtrfaudio.utils.Utils;

/** The catalogue sync that SplashActivity runs at launch, and its branches. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The activity under test. It must be reassigned on each new launch, because started() reads
     * intents from this instance.
     */
    private SplashActivity splash;

    @Before
    public void backend() {
        Host.backend().clockOffset = 0;
    }

    @After
    public void backendUp() {
        // The fixed-answer server holds the backend's port, so it has to be stopped before
        // startBackend can use that port again.
        if (answering != null) answering.stop(0);
        Host.startBackend();
    }

    private HttpServer answering;

    /** Puts a server that answers every request with this code and body at the backend's address. */
    private void answerAll(int code, String body) throws IOException {
        // A second call in one test replaces the earlier fixed server; the first call frees the
        // port by stopping the backend instead.
        if (answering != null) answering.stop(0);
        else Host.stopBackend();
        // The port is taken from the backend's url, so the app still sends its requests to the
        // same address.
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Host.backend().url()).getPort()), 0);
        answering.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body, -1 tells HttpExchange there is no body at all; 0 would mean a
            // chunked body of unknown length.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answering.start();
    }

    private Intent sync() {
        // setup() takes the activity through create, start and resume, which starts the sync.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return started();
    }

    private Intent started() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the one found is kept in the
        // array instead of being asked for again.
        Host.waitUntil(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The dialog shown last, once it is another than the one given. */
    private AlertDialog dialog(AlertDialog before) {
        // Passing the previous dialog lets a test wait for a newer one, since the old dialog stays
        // the latest until another is shown; null accepts any dialog.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void syncWritesTheCatalogueAndOpensTheMainScreen() {
        Intent main = sync();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Host.waitUntil(splash::isFinishing);
        // Checks each level of the stored catalogue in turn: 4 sections, 2 compilations in
        // "junior", 5 audios in compilation 201, and the files of its first audio, which carry
        // that audio's compilation_id.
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
        // The sync must also leave a non-empty preference under BaseApi.SERVER + "datal".
        assertFalse(Utils.getSharedPreferences(splash).getString(BaseApi.SERVER + "datal", "").isEmpty());
    }

    @Test
    public void notModifiedOpensTheMainScreenAndKeepsTheTables() {
        sync();
        // The first section's uid from the first sync must survive a second sync that still opens
        // MainActivity; rewriting the table would not guarantee that.
        long uid = AppTest.query(() -> splash.db.getSectionsDao().getAll()).get(0).uid;
        Intent main = sync();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(uid, (long) AppTest.query(() -> splash.db.getSectionsDao().getAll()).get(0).uid);
    }

    @Test
    public void aClockOffByMoreThanAMinuteIsRetriedWithTheServersDifference() {
        // A backend clock an hour ahead should cost exactly one refused request and one retry.
        // After that, the four sections must still be written.
        Host.backend().clockOffset = 3600;
        int before = Host.backend().requests.size();
        assertNotNull(sync());
        assertEquals(2, Host.backend().requests.size() - before);
        assertEquals(4, (int) AppTest.query(() -> splash.db.getSectionsDao().getAll().size()));
    }

    @Test
    public void failureWithASavedCatalogueOffersToGoOnOrToOpenTheSettingsAndSyncOnReturn() {
        // A first sync saves a catalogue, so the failing launch that follows offers to continue
        // with it.
        sync();
        Host.stopBackend();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        // The controller is kept so this launch can later be paused, stopped and restarted, as
        // when returning from the settings screen.
        ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class).setup();
        splash = again.get();
        // Waits for this launch's dialog rather than the one the previous launch left as latest.
        dialog = dialog(dialog);
        assertEquals("Настройки", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        again.pause().stop();
        Host.startBackend();
        // The backend is running again before the restart, so the sync on return must succeed and
        // open MainActivity.
        again.restart().resume();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void anUnexpectedAnswerOrAnUnreadableClockDifferenceIsAFailure() throws IOException {
        // A 500 with an empty body and a 406 without a readable number must both end in the same
        // failure message.
        answerAll(500, "");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog(null);
        assertEquals("Данные не загружены", message(dialog));
        answerAll(406, "");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Данные не загружены", message(dialog(dialog)));
    }

    @Test
    public void failureWithoutACatalogueOffersARetryThatSyncs() {
        Host.stopBackend();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = dialog(null);
        assertEquals("Данные не загружены", message(dialog));
        Host.startBackend();
        // The backend is back up before the button is pressed, so the retry's sync must reach
        // MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }
}
