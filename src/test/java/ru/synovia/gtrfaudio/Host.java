package ru.synovia.gtrfaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * The phone's part that Robolectric does not play, for the tests and the start command: the
 * backend stand-in on this machine with the app's server setting pointed at it; the app installed
 * (permissions granted, content providers created) and started from its launcher activity; the
 * audio service built and bound when the app binds it; Android's media session service carrying
 * transport controls and media buttons to the session's callback, and the session's states and
 * metadata to the controllers; and MediaPlayer told the length of what a download address serves.
 */
public class Host {
    /**
     * Null until backend() first runs; stopBackend() and startBackend() need it set.
     */
    private static BackendServer backend;
    private static boolean backendStopped;
    private static ServiceController<BackgroundAudioService> service;
    private static ActivityController<MainActivity> main;
    /**
     * Tokens map to sessions so a controller, which knows only its token, can reach the session's
     * callback. The reset() below clears all three collections, so nothing carries over from an
     * earlier test.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    private static final Map<MediaSession, MediaSession.Callback> callbacks = new HashMap<>();
    private static final List<MediaController> controllers = new ArrayList<>();

    static {
        // Retrofit picks its Android platform, which delivers callbacks on the main thread, by the
        // VM's name, as a phone reports it; OkHttp, initialised later, still sees this JVM.
        String vm = System.getProperty("java.vm.name");
        // The property must hold "Dalvik" while retrofit2.Platform's static initialiser runs, and
        // that runs once per JVM. Loading the class here forces it; the finally restores the real
        // name whether or not loading succeeds.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Starts the backend stand-in once for this JVM and points the app's server setting at it. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            try {
                // Port 0 lets the server take any free port; url() then names the one it got.
                backend = new BackendServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only on the first call, so every later request goes to this one address.
            System.setProperty("gtrf.server", backend.url());
        }
        return backend;
    }

    /** Stops the backend stand-in, so that requests to it fail as with no network, until startBackend(). */
    public static void stopBackend() {
        // Needs backend() to have run first, or backend is null here.
        backend.stop();
        backendStopped = true;
    }

    /** Starts the stopped backend stand-in again at the address the app's setting names. */
    public static void startBackend() {
        // Does nothing unless stopBackend() ran, so an extra call cannot start a second server.
        if (!backendStopped) return;
        backendStopped = false;
        try {
            // Reuses the old port, so the address in "gtrf.server" stays valid without resetting
            // the property.
            backend = new BackendServer(URI.create(backend.url()).getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the app as a launcher does, in a fresh process: SplashActivity syncs the catalogue
     * and the MainActivity it starts is opened, connected to the audio service.
     */
    public static MainActivity launch() {
        // A new process starts with the player's static fields at their defaults.
        for (String field : new String[]{"isBigPlayerShow", "isFakeBigPlayerShow", "mAudioModel", "favorite", "mActivity"})
            ReflectionHelpers.setStaticField(PlayerView.class, field, field.startsWith("is") ? (Object) false : null);
        // Dropping the service makes bindService() build a fresh one, as a new process would.
        service = null;
        backend();
        install();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-slot array, because the lambda below cannot assign a local variable.
        Intent[] started = new Intent[1];
        // getNextStartedActivity() takes the intent off the queue, so it is kept the moment it
        // appears.
        waitUntil(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return open(started[0]);
    }

    /**
     * Grants the permissions of the manifest (all install-time ones) and creates its content
     * providers, as the system does when the app is installed and its process starts.
     */
    @SuppressWarnings("unchecked")
    private static void install() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(installed.requestedPermissions);
            for (ProviderInfo provider : installed.providers)
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens MainActivity with the intent that started it and waits for its media browser to connect. */
    public static MainActivity open(Intent intent) {
        // The service is bound before the activity is built, so its media browser can connect
        // while setup() runs.
        bindService();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = main.get();
        // The compat controller is set on the activity only once the browser has connected.
        waitUntil(() -> MediaControllerCompat.getMediaController(activity) != null);
        return activity;
    }

    /** The person leaves MainActivity with Back: it is paused, stopped and destroyed. */
    public static void leave() {
        // finish() comes first, so isFinishing() is already true in the lifecycle calls below.
        main.get().finish();
        main.pause().stop().destroy();
        // A condition that is already true still runs one 10 ms looper pass, so work posted by
        // destroy runs.
        waitUntil(() -> true);
    }

    /** Makes the audio service ready to be bound, as the system would on bindService; a running one is kept. */
    public static BackgroundAudioService bindService() {
        if (service != null) return service.get();
        Application app = RuntimeEnvironment.getApplication();
        // The provider must be in place before the service creates its MediaPlayer and sets a data
        // source.
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        service = Robolectric.buildService(BackgroundAudioService.class).create();
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE);
        // The binder comes from onBind with the browser-service action, as
        // MediaBrowserServiceCompat expects, and is handed back whenever the app binds this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundAudioService.class), service.get().onBind(bind));
        return service.get();
    }

    public static BackgroundAudioService service() {
        return service.get();
    }

    /** Destroys the service, as the system does once it is stopped and no longer bound. */
    public static void destroyService() {
        service.destroy();
        service = null;
    }

    /** Hands the intents the app started the service with to the service, as the system would. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other components are taken off the queue and dropped. Every delivery
            // uses flags 0 and start id 1.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BackgroundAudioService.class.getName()))
                service.get().onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper, with real time passing for the servers and worker threads, until done. */
    public static void waitUntil(BooleanSupplier done) {
        // The 20-second limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round moves the looper's clock 10 ms, then sleeps 5 ms of real time so servers
            // and worker threads can run. Looper time therefore runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The length of what the address serves, read from its WAV header. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String address = ReflectionHelpers.getField(source, "dataSource");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Any status but 200 gives null, as does an IOException below.
            if (connection.getResponseCode() != 200) return null;
            // Reads exactly the 44-byte header of a plain PCM WAV, no more.
            byte[] header = new byte[44];
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                in.readFully(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // In that header, offset 40 is the data size in bytes and offset 28 the bytes per
            // second. For example, 2,400,000 bytes at 16,000 B/s gives 150,000 ms. The 1000L
            // multiply makes the product long before the division, so it cannot overflow.
            long milliseconds = wav.getInt(40) * 1000L / wav.getInt(28);
            // The second argument, 0, is the preparation delay.
            return new ShadowMediaPlayer.MediaInfo((int) milliseconds, 0);
        } catch (IOException e) {
            return null;
        }
    }

    private static void toSession(MediaController controller, Action action) {
        // A controller whose session never set a callback has its command dropped.
        final MediaSession session = sessions.get(controller.getSessionToken());
        if (session == null) return;
        // The command runs later on the main looper, not inside the caller. The callback is looked
        // up when it runs, so a callback replaced in between is the one called.
        new Handler(Looper.getMainLooper()).post(() -> {
            MediaSession.Callback callback = callbacks.get(session);
            if (callback != null) action.run(callback);
        });
    }

    private interface Action {
        void run(MediaSession.Callback callback);
    }

    /** The media session service's side of a session: its callback, states and metadata. */
    @Implements(MediaSession.class)
    public static class HostMediaSession extends ShadowMediaSession {
        @RealObject
        private MediaSession realSession;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Registered under the token, the key toSession() looks it up by.
            sessions.put(realSession.getSessionToken(), realSession);
            callbacks.put(realSession, callback);
            // The real setCallback still runs, so the session's own state stays as on a phone.
            Shadow.directlyOn(realSession, MediaSession.class, "setCallback",
                    ClassParameter.from(MediaSession.Callback.class, callback), ClassParameter.from(Handler.class, handler));
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // Stored in the real session's field, so the session itself reports the new state.
            ReflectionHelpers.setField(realSession, "mPlaybackState", state);
            // Loops over a copy, so a controller created from a listener cannot break the loop.
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (controller.getSessionToken().equals(realSession.getSessionToken())) {
                    ShadowMediaController shadow = Shadow.extract(controller);
                    shadow.setPlaybackState(state);
                    // The shadow's state is set before listeners fire, so a listener that reads
                    // getPlaybackState() sees the new state.
                    shadow.executeOnPlaybackStateChanged(state);
                }
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Metadata is only pushed to controllers that already exist. One created later does
            // not get it.
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (controller.getSessionToken().equals(realSession.getSessionToken())) {
                    ShadowMediaController shadow = Shadow.extract(controller);
                    shadow.setMetadata(metadata);
                    shadow.executeOnMetadataChanged(metadata);
                }
            }
        }

        @Resetter
        public static void reset() {
            // Robolectric calls this between tests.
            ShadowMediaSession.reset();
            sessions.clear();
            callbacks.clear();
            controllers.clear();
        }
    }

    /** A controller, known to its session. */
    @Implements(MediaController.class)
    public static class HostMediaController extends ShadowMediaController {
        @RealObject
        private MediaController realController;

        @Override
        @Implementation
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Every controller is recorded, and only reset() removes them.
            controllers.add(realController);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // The key arrives wrapped in an ACTION_MEDIA_BUTTON intent, the form
            // onMediaButtonEvent takes.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            toSession(realController, callback -> callback.onMediaButtonEvent(intent));
            // Always reports the key as handled, since delivery is posted and happens later.
            return true;
        }
    }

    /** Transport controls, carried to the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class HostTransportControls extends ShadowTransportControls {
        private MediaController controller() {
            // "this$0" is the MediaController that owns this inner TransportControls.
            return ReflectionHelpers.getField(realTransportControls, "this$0");
        }

        @Override
        @Implementation
        protected void play() {
            // Calling super first keeps the shadow's own record of the last command.
            super.play();
            toSession(controller(), MediaSession.Callback::onPlay);
        }

        @Override
        @Implementation
        protected void pause() {
            super.pause();
            toSession(controller(), MediaSession.Callback::onPause);
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            toSession(controller(), MediaSession.Callback::onStop);
        }

        @Override
        @Implementation
        protected void skipToNext() {
            super.skipToNext();
            toSession(controller(), MediaSession.Callback::onSkipToNext);
        }

        @Override
        @Implementation
        protected void skipToPrevious() {
            super.skipToPrevious();
            toSession(controller(), MediaSession.Callback::onSkipToPrevious);
        }

        @Override
        @Implementation
        protected void seekTo(long position) {
            super.seekTo(position);
            toSession(controller(), callback -> callback.onSeekTo(position));
        }

        @Override
        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            super.sendCustomAction(action, args);
            toSession(controller(), callback -> callback.onCustomAction(action, args));
        }
    }
}
