package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.FileModel;
import ru.synovia.gtrfaudio.utils.Utils;

/** Playback through the real service, and the rules it rests on. */
public class PlaybackTest extends AppTest {

    /**
     * The tests read null here as the session having no state, as after a stop.
     */
    private PlaybackStateCompat state() {
        return activity.cash_state;
    }

    /** Waits until the session reports this state for this item and part. */
    private void await(int state, int audioId, int part) {
        // state() is checked for null first, so the extras are read only once a state has arrived.
        // All four conditions must hold in the same poll.
        Host.waitUntil(() -> state() != null && state().getState() == state
                && state().getExtras().getInt("audio_id") == audioId && state().getExtras().getInt("part") == part);
    }

    /**
     * Views are looked up inside playerView, so an id resolves in whichever layout the player
     * currently shows: mini player, big player or preview.
     */
    private String text(int id) {
        return ((TextView) activity.playerView.findViewById(id)).getText().toString();
    }

    private View player(int id) {
        return activity.playerView.findViewById(id);
    }

    /**
     * This taps the row's icon, which starts playback directly. A tap on the row itself opens the
     * preview instead (see playAndOpen).
     */
    private void play(int section, int compilation, int position, int audioId) {
        openCompilation(section, compilation);
        tap(row(R.id.recycler_view, position).findViewById(R.id.icon));
        await(PlaybackStateCompat.STATE_PLAYING, audioId, 0);
    }

    /** Waits until the item and part play and the service has asked the server for nothing more for a while. */
    private void awaitPlaying(int audioId, int part) {
        // seen[0] holds the backend's request count at the last poll and starts at -1, so the
        // first poll can never count as unchanged. seen[1] counts consecutive polls that were
        // playing with no new request.
        int[] seen = {-1, 0};
        Host.waitUntil(() -> {
            boolean playing = state() != null && state().getState() == PlaybackStateCompat.STATE_PLAYING
                    && state().getExtras().getInt("audio_id") == audioId && state().getExtras().getInt("part") == part
                    && mediaPlayer().isPlaying();
            int requests = Host.backend().requests.size();
            // A new request, or a poll where playback isn't running, resets the run to 0. For
            // example, counts of 7, 7, 8 give runs of 1, 2, 0.
            seen[1] = playing && requests == seen[0] ? seen[1] + 1 : 0;
            seen[0] = requests;
            // Each poll idles the looper for 10 ms and sleeps 5 ms, so 40 quiet polls mean at
            // least 200 ms of real time without a request.
            return seen[1] >= 40;
        });
    }

    /** Taps a row, which opens its preview, and plays it there, which opens the big player. */
    private void playAndOpen(int section, int compilation, int position, int audioId) {
        openCompilation(section, compilation);
        tap(row(R.id.recycler_view, position));
        // The wait holds until the preview's title view exists inside the player.
        Host.waitUntil(() -> player(R.id.title_fake) != null);
        tap(player(R.id.play_pause));
        awaitPlaying(audioId, 0);
        assertTrue(activity.playerView.isBigPlayer());
    }

    /** Lets the given time of playback pass. */
    private void playFor(int seconds) {
        // idleFor moves the looper clock forward and runs every delayed message that falls due in
        // that span. The service's refreshes and the shadow player's completion advance this way,
        // with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void drag(View bar, float fraction) {
        // This is the x of the given fraction along the padded track. With a width of 400,
        // paddings of 20 and 20 and a fraction of 0.5, x = 20 + 360 × 0.5 = 200.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // Down and up at the same point 50 ms apart make a tap on the bar at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private void swipeDown(View view) {
        long now = SystemClock.uptimeMillis();
        // The gesture moves from y 100 through 300 to 500: a 400-pixel downward drag over 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    private MediaPlayer mediaPlayer() {
        // mediaPlayer is a field of the service's audioPlayer and is read by reflection.
        return ReflectionHelpers.getField(Host.service().audioPlayer, "mediaPlayer");
    }

    /** Opens the big player's timer dialog, sets the slider and starts it. */
    private void timer(int slider) {
        tap(player(R.id.btn_timer));
        // The dialog is found through its slider. getRootView then gives the dialog's root, which
        // is used to reach its other views.
        View dialog = dialog(R.id.seek_bar_timer).findViewById(R.id.seek_bar_timer).getRootView();
        ((SeekBar) dialog.findViewById(R.id.seek_bar_timer)).setProgress(slider);
        tap(dialog.findViewById(R.id.start_timer));
    }

    /** How many of the service's once-a-second state refreshes wait in the main thread's queue. */
    private int refreshes() {
        int count = 0;
        // This walks the main queue's pending messages as a linked list, through its hidden
        // mMessages and next fields.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(BackgroundAudioService.class.getName() + "$")) count++;
        return count;
    }

    /** Presses a button of the service's notification, as the system delivers it. */
    private void press(int action) throws PendingIntent.CanceledException {
        // In these tests, action 0 goes to the previous part, 1 toggles play and pause, 2 goes to
        // the next part and 3 stops.
        Notification notification = shadowOf(Host.service()).getLastForegroundNotification();
        // Sending the intent only records a started service. The looper run and
        // deliverStartedServices then hand it to onStartCommand.
        notification.actions[action].actionIntent.send();
        Host.waitUntil(() -> true);
        Host.deliverStartedServices();
    }

    @Test
    public void thePlayIconPlaysTheItemWithMiniPlayerAndNotification() {
        play(0, 0, 0, 1011);
        assertEquals("Сказка про сонного ежа", text(R.id.title));
        assertEquals("Часть 1", text(R.id.subtitle));
        // The service asks about the item's file before it downloads it.
        assertTrue(Host.backend().requests.contains("GET file/10111/download"));
        assertTrue(Host.backend().requests.stream().anyMatch(r -> r.startsWith("GET download/file/")));
        Notification notification = shadowOf(Host.service()).getLastForegroundNotification();
        assertEquals("Сказка про сонного ежа", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Пауза", notification.actions[1].title.toString());
    }

    @Test
    public void nextAndPreviousGoThroughPartsThenItems() {
        playAndOpen(0, 0, 0, 1011);
        tap(player(R.id.next));
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 1);
        tap(player(R.id.next));
        await(PlaybackStateCompat.STATE_PLAYING, 1012, 0);
        tap(player(R.id.prev));
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
        // After three track changes, exactly one refresh is queued, so a track change doesn't add
        // a second once-a-second refresh.
        assertEquals(1, refreshes());
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        // Next from item 2022 goes to 2021, and previous comes back to 2022.
        playAndOpen(1, 1, 1, 2022);
        tap(player(R.id.next));
        await(PlaybackStateCompat.STATE_PLAYING, 2021, 0);
        tap(player(R.id.prev));
        await(PlaybackStateCompat.STATE_PLAYING, 2022, 0);
    }

    @Test
    public void repeatKeepsTheItem() {
        playAndOpen(0, 0, 0, 1011);
        tap(player(R.id.repeat));
        // The key is checked as the app spells it.
        assertTrue(Utils.getSharedPreferences(activity).getBoolean("repeate", false));
        tap(player(R.id.next));
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 1);
        tap(player(R.id.next));
        // With repeat on, next after the item's last part returns to its part 0 instead of going
        // to 1012.
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
    }

    @Test
    public void theSeekBarSeeksAndPlayPauseToggles() {
        playAndOpen(0, 0, 0, 1011);
        SeekBar bar = (SeekBar) player(R.id.seek_bar);
        // The wait needs the bar's width because drag computes x from it. Half of 1500 should land
        // near 750 000 ms, and the check accepts anything from 700 000 ms up to allow for where
        // the touch lands.
        Host.waitUntil(() -> bar.getMax() == 1500 && bar.getWidth() > 0);
        drag(bar, 0.5f);
        Host.waitUntil(() -> state().getPosition() >= 700_000);
        tap(player(R.id.play_pause));
        await(PlaybackStateCompat.STATE_PAUSED, 1011, 0);
        assertFalse(mediaPlayer().isPlaying());
        tap(player(R.id.play_pause));
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
    }

    @Test
    public void aFinishedPartMovesOnToTheNextItem() {
        play(0, 0, 2, 1013);
        // 172 seconds is enough for item 1013's part 0 to end, and that part is its last, so
        // playback moves on to 1014.
        playFor(172);
        await(PlaybackStateCompat.STATE_PLAYING, 1014, 0);
    }

    @Test
    public void searchResultsStopAfterTheLastPart() {
        search("ключ");
        // The wait holds until both search results are shown.
        Host.waitUntil(() -> ((androidx.recyclerview.widget.RecyclerView) screen(R.id.recycler_view)).getAdapter().getItemCount() == 2);
        tap(row(R.id.recycler_view, 0).findViewById(R.id.icon));
        await(PlaybackStateCompat.STATE_PLAYING, 2011, 0);
        // After 2011 ends, a list started from search results stops instead of moving to the next
        // result.
        playFor(154);
        Host.waitUntil(() -> state() == null && activity.playerView.getVisibility() == View.GONE);
    }

    @Test
    public void aFileTheServerRefusesOrAnItemWithoutFilesIsAnError() {
        // This controller talks straight to the service's session, with no player views involved.
        MediaControllerCompat controller = new MediaControllerCompat(activity, Host.service().getSessionToken());
        Utils.getSharedPreferencesEditor(activity).putBoolean(Utils.SHOW_MINI_PLAYER, true).commit();
        AudioModel refused = new AudioModel();
        refused.audio_id = 9991;
        refused.files = new ArrayList<>(Collections.singletonList(new FileModel()));
        refused.files.get(0).file_id = 99911;
        AudioModel empty = new AudioModel();
        empty.audio_id = 9992;
        empty.files = new ArrayList<>();
        // Both items share one list, and each pass asks to play one of them by its id.
        ArrayList<AudioModel> list = new ArrayList<>(java.util.Arrays.asList(refused, empty));
        for (AudioModel item : list) {
            Bundle play = new Bundle();
            play.putSerializable("audioList", list);
            play.putInt("audioId", item.audio_id);
            controller.getTransportControls().sendCustomAction("play audiolist", play);
            // The refused file and the item with no files give different error messages.
            String message = item == refused ? "Файл не доступен" : "Ошибка";
            Host.waitUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR
                    && message.equals(controller.getPlaybackState().getErrorMessage().toString()));
        }
    }

    @Test
    public void aRowOpensThePreviewAndThePlayingItemTheBigPlayer() {
        openCompilation(0, 0);
        tap(row(R.id.recycler_view, 1));
        Host.waitUntil(() -> player(R.id.title_fake) != null);
        assertEquals("Сказка о храбром зайце  (1981)", text(R.id.title_fake));
        assertEquals(View.VISIBLE, player(R.id.recycler_view_fake).getVisibility());
        // The preview shows the item's length as minutes:seconds.
        assertEquals("2:14", text(R.id.time_end_fake));
        tap(player(R.id.btn_close_player));
        // The tap closes the preview, but the player's container is hidden while playerView itself
        // can stay.
        assertEquals(View.GONE, activity.playerView.getVisibilityPlayer());

        tap(row(R.id.recycler_view, 0).findViewById(R.id.icon));
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
        // Tapping the mini player while an item plays opens the big player.
        tap(player(R.id.container_player));
        Host.waitUntil(() -> activity.playerView.isBigPlayer());
        assertTrue(text(R.id.title).startsWith("Сказка про сонного ежа"));
        swipeDown(player(R.id.container_player));
        // The swipe-down gesture closes the big player. The mini player's seek bar then shows
        // again.
        Host.waitUntil(() -> !activity.playerView.isBigPlayer() && player(R.id.seek_bar) != null);
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());
        assertEquals("Сказка про сонного ежа", text(R.id.title));
    }

    @Test
    public void readMoreOpensTheWholeDescription() {
        playAndOpen(0, 0, 0, 1011);
        Host.waitUntil(() -> player(R.id.btn_read_more).getVisibility() == View.VISIBLE);
        tap(player(R.id.btn_read_more));
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_full_desc));
        assertEquals("Сказка про сонного ежа", activity.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) screen(R.id.text)).getText().toString().contains("поговорил с белкой"));
    }

    @Test
    public void theTimerPausesAfterItsMinutes() {
        playAndOpen(0, 0, 0, 1011);
        timer(1);
        assertEquals("Таймер установлен", toast());
        // After 9 minutes the one-minute-slider timer hasn't fired yet. After 61 more seconds it
        // has, so it fires between 9 and 10 minutes plus a second.
        playFor(9 * 60);
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
        playFor(61);
        await(PlaybackStateCompat.STATE_PAUSED, 1011, 0);
    }

    @Test
    public void theEndOfTrackTimerPausesAtTheNextTrack() {
        playAndOpen(0, 0, 2, 1013);
        // A slider of 0 is the end-of-track timer, so playback pauses on 1014 instead of playing
        // on.
        timer(0);
        playFor(172);
        await(PlaybackStateCompat.STATE_PAUSED, 1014, 0);
    }

    @Test
    public void aCancelledTimerLetsPlaybackGoOn() {
        playAndOpen(0, 0, 0, 1011);
        timer(1);
        tap(player(R.id.btn_timer));
        // Opening the timer dialog again while a timer runs offers a cancel button.
        tap(dialog(R.id.seek_bar_timer).findViewById(R.id.cancel_dialog));
        assertEquals("Таймер отключен", toast());
        // 11 minutes passes the point where the timer would have fired.
        playFor(11 * 60);
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
    }

    @Test
    public void closingWhilePlayingResumesAtTheSameSpot() throws Exception {
        play(0, 0, 0, 1011);
        playFor(30);
        Host.waitUntil(() -> state().getPosition() >= 30_000);
        // The activity goes first. The notification stays, and its stop button is then pressed.
        Host.leave();
        press(3);
        // The service is destroyed before relaunch, so the state comes back from what was saved,
        // not from a live service.
        Host.destroyService();
        activity = Host.launch();
        Host.waitUntil(() -> state() != null && state().getState() == PlaybackStateCompat.STATE_PAUSED
                && state().getPosition() >= 30_000);
        assertEquals("Сказка про сонного ежа", text(R.id.title));
        assertEquals("Часть 1", text(R.id.subtitle));
    }

    @Test
    public void notificationButtonsReachTheSession() throws Exception {
        play(0, 0, 0, 1011);
        press(1);
        await(PlaybackStateCompat.STATE_PAUSED, 1011, 0);
        // The middle button's label switches to play while paused.
        assertEquals("Воспроизвести", shadowOf(Host.service()).getLastForegroundNotification().actions[1].title.toString());
        press(1);
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
        press(2);
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 1);
        press(0);
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
        press(3);
        Host.waitUntil(() -> state() == null && activity.playerView.getVisibility() == View.GONE);
    }

    @Test
    public void theNotificationReopensTheBigPlayerOnItsItemAndPart() throws Exception {
        play(0, 0, 0, 1011);
        press(2);
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 1);
        // The content intent is read before leave(). Its saved intent is what starts MainActivity
        // again.
        PendingIntent content = shadowOf(Host.service()).getLastForegroundNotification().contentIntent;
        Host.leave();
        activity = Host.open(shadowOf(content).getSavedIntent());
        Host.waitUntil(() -> activity.playerView.isBigPlayer() && "Часть 2".equals(text(R.id.subtitle)));
        assertTrue(text(R.id.title).startsWith("Сказка про сонного ежа"));
    }

    @Test
    public void focusLossesAndUnpluggingActOnThePlayer() {
        play(0, 0, 0, 1011);
        // The listener is the one the app registered with its last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        ShadowMediaPlayer player = shadowOf(mediaPlayer());
        // A duckable loss lowers the volume to 0.3, and a gain restores it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, player.getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mediaPlayer().isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Unplugging pauses through the session. A later focus gain doesn't resume, so only an
        // explicit toggle restarts playback.
        await(PlaybackStateCompat.STATE_PAUSED, 1011, 0);
        assertFalse(mediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(mediaPlayer().isPlaying());
        activity.tooglePlayPause();
        await(PlaybackStateCompat.STATE_PLAYING, 1011, 0);
        // A permanent focus loss stops the player and clears the session state.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.waitUntil(() -> state() == null && activity.playerView.getVisibility() == View.GONE);
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
    }

    /** Counts the app's analytics events, which still go on to the real library. */
    @Implements(FirebaseAnalytics.class)
    public static class Analytics {
        /**
         * The list is static and shared across tests, so the test that uses it clears it first.
         */
        static final List<String> events = new ArrayList<>();
        @RealObject
        private FirebaseAnalytics real;

        @Implementation
        public void logEvent(String name, Bundle params) {
            events.add(name);
            // directlyOn runs FirebaseAnalytics' own logEvent after the name is recorded.
            Shadow.directlyOn(real, FirebaseAnalytics.class, "logEvent",
                    ClassParameter.from(String.class, name), ClassParameter.from(Bundle.class, params));
        }
    }

    @Test
    @Config(shadows = Analytics.class)
    public void playsSkipsAndCompletionsAreCounted() {
        Analytics.events.clear();
        play(0, 0, 2, 1013);
        int played = Collections.frequency(Analytics.events, "PLAYS_NUMBER");
        assertTrue(played >= 1);
        playFor(172);
        await(PlaybackStateCompat.STATE_PLAYING, 1014, 0);
        int completed = Collections.frequency(Analytics.events, "PLAYS_NUMBER");
        assertTrue(completed > played);
        // Row 3 is the playing item 1014, and tapping it opens the big player.
        tap(row(R.id.recycler_view, 3));
        Host.waitUntil(() -> activity.playerView.isBigPlayer());
        tap(player(R.id.next));
        await(PlaybackStateCompat.STATE_PLAYING, 1014, 1);
        // Skipping to part 1 logs another PLAYS_NUMBER event.
        assertTrue(Collections.frequency(Analytics.events, "PLAYS_NUMBER") > completed);
    }
}
