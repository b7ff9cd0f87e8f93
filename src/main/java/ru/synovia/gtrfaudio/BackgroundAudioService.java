/*
 * Runs background audio playback as a media browser service. A media session takes transport
 * commands from the notification, media buttons and in-app controllers, and its callback drives an
 * ExoMedia AudioPlayer. The current file is picked by audioId (a model in audioList) and part (an
 * index into that model's files). loadTrack moves those for next or previous, fetches a download
 * token, builds a hashed URL and prepares a fresh player, whose prepared listener publishes
 * metadata and calls play. Much of the coordination with the UI runs through shared-preference
 * flags that the callbacks read and write, so the order of those reads and writes matters.
 */
package ru.synovia.gtrfaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.api.DownloadFileApi;
import ru.synovia.gtrfaudio.core.BaseApi;
import ru.synovia.gtrfaudio.core.ICallBackTApi;
import ru.synovia.gtrfaudio.core.RequestException;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

/**
 * Implements OnCompletionListener so the player's end-of-file event advances the queue, and
 * OnAudioFocusChangeListener because this instance is the listener passed to requestAudioFocus and
 * abandonAudioFocus.
 */
public class BackgroundAudioService
        extends MediaBrowserServiceCompat
        implements OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Set true after onPlay loads a track itself and reset in onStop. While it is false, onPlay
     * reloads even when the stored and in-memory ids match. While it is true, onPause may turn
     * into a fresh onPlay.
     */
    boolean flag = false;
    /**
     * Reassigned on every call to eventFirebase.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Gson needs this reified list type to turn stored JSON back into AudioModel objects rather
     * than generic maps. Used for every AUDIO_LIST_PLAYER read.
     */
    Type itemsListTypePlayer = new TypeToken<ArrayList<AudioModel>>() {
    }.getType();

    private MediaSessionCompat mMediaSessionCompat;
    public AudioPlayer audioPlayer;
    /**
     * The last state passed to setMediaPlaybackState. onAudioFocusChange reads it, so a focus gain
     * resumes only when playback was last published as playing.
     */
    private int mState;

    /**
     * Selects the current model in audioList through getAudioModel. It is sent in playback-state
     * extras, metadata and the notification's content intent.
     */
    private int audioId;
    /**
     * Zero-based index into the current model's files list. loadTrack wraps it and loadTrack,
     * metadata and buffering extras all index files with it.
     */
    private int part;
    /**
     * The last custom action name. onCustomAction keeps the old list for "play default", and
     * onCompletion stops at the end of a model for "play search".
     */
    private String type;

    /**
     * The play queue. Until a custom action or stored JSON supplies it, it is null, getAudioModel
     * returns null and loadTrack publishes an error state.
     */
    private ArrayList<AudioModel> audioList;

    /**
     * Pauses when audio output is about to switch to the speaker, for example when headphones are
     * unplugged. It is registered in onCreate and unregistered in onDestroy. The session's state
     * and notification show the pause.
     */
    private BroadcastReceiver mNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only a playing player is paused, so a paused or idle player does not get a
                    // second paused state or a rebuilt notification.
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        audioPlayer.pause();
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        showPausedNotification();
                    }
                }
            };


    /**
     * Receives every session command: controller transport calls, and media-button intents that
     * onStartCommand passes to MediaButtonReceiver.handleIntent.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
            new MediaSessionCompat.Callback() {

        // The handler and runnable of the one-second state refresh. They are kept as fields so
        // onPause, onStop and the next onPlay can cancel the pending post, and each onPlay cancels
        // the old loop before starting a new one.
        public Handler mHandler;
        public Runnable runnable;

        @Override
            public void onPlay() {
                super.onPlay();
                Log.d("onPlay");

                // Without focus the command is dropped, and player, session state and notification
                // stay as they were.
                if (!successfullyRetrievedAudioFocus()) {
                    return;
                }

                // An active session is the one the system routes media buttons to.
                mMediaSessionCompat.setActive(true);

                // The state is published before the notification is built, because
                // createContentIntent reads the controller's current playback state.
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                showPlayingNotification();

                Log.d("onPlay mMediaPlayer.start()");

                audioPlayer.start();

                // A non-empty AUDIO_LIST means onStop or onDestroy saved a resume point. POSITION
                // is stored in whole seconds, so it is scaled to milliseconds: 95 becomes 95000.
                // onSeekTo applies it only when AUDIO_ID_PLAYER equals audioId. Unless FLAG_TIMER
                // is set, playback is paused right after the restore.
                if(!Utils.getSharedPreferences(getBaseContext()).getString(Utils.AUDIO_LIST,"").equals("")) {
                    onSeekTo(Utils.getSharedPreferences(getBaseContext()).getInt(Utils.POSITION,0) * 1000);
                    if(!Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.FLAG_TIMER,false)) {
                        onPause();
                    }
                }

                // Clears the resume keys and FLAG_CLOSE right away, so a saved point is applied at
                // most once. commit writes synchronously before the next reads.
                Utils.getSharedPreferencesEditor(getApplicationContext())
                        .putInt(Utils.PART, 0)
                        .putInt(Utils.AUDIO_ID, 0)
                        .putInt(Utils.POSITION, 0)
                        .putString(Utils.AUDIO_LIST, "")
                        .putBoolean(Utils.FLAG_CLOSE, false)
                        .commit();

                if(mHandler != null) {
                    mHandler.removeCallbacks(runnable);
                }
                mHandler = new Handler();
                // Republishes STATE_PLAYING every second so the published position keeps moving
                // for controllers. The runnable reschedules itself until onPause, onStop or the
                // next onPlay removes it.
                mHandler.postDelayed(runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(audioPlayer != null && mMediaSessionCompat != null) {
                            if (audioPlayer.isPlaying()) {
                                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            }
                        }

                        // Reschedules itself unconditionally, so the loop runs even while paused,
                        // until its callbacks are removed.
                        mHandler.postDelayed(this, 1000);
                    }
                }, 1000);

                // While the mini player is shown, queue, id and part are taken from the stored
                // player keys instead of the last custom action.
                if(Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.SHOW_MINI_PLAYER,false)) {
                    audioList = new Gson().fromJson(Utils.getSharedPreferences(getBaseContext()).getString(Utils.AUDIO_LIST_PLAYER, ""), itemsListTypePlayer);
                    audioId = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0);
                    part = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_PLAYER, 0);
                }

                // With the mini player hidden, a load happens if the stored AUDIO_ID_PLAYER
                // differs from audioId, or the id matches but PART_PLAYER differs from part, or
                // flag is false. For example, stored id 7 part 2 with audioId 7 part 3 loads. The
                // ids are then stored, so when onPrepared calls play and this method runs again,
                // everything matches and it only resumes.
                if(((Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) != audioId) || Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == audioId && Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_PLAYER, 0) != part || !flag) && !Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.SHOW_MINI_PLAYER,false)) {
                    loadTrack("current_play");

                    // Written right after loadTrack starts its asynchronous request, so the stored
                    // ids already match before the prepared callback re-enters onPlay.
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART_PLAYER, part)
                            .putInt(Utils.AUDIO_ID_PLAYER, audioId)
                            .putString(Utils.AUDIO_LIST_PLAYER, new Gson().toJson(audioList))
                            .commit();

                    flag = true;
                }

                // Marks that the service has played. onPause needs AUDIO_ID_PLAYER_COMP to pause
                // at all, and needs CLICK_COMP to restart a different track.
                Utils.getSharedPreferencesEditor(getApplicationContext())
                        .putBoolean(Utils.CLICK_COMP, true)
                        .putBoolean(Utils.AUDIO_ID_PLAYER_COMP, true)
                        .commit();
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.d("onPause");

                // Pauses only if the player is running and AUDIO_ID_PLAYER_COMP is set. Otherwise
                // player, state and notification are left alone. The refresh loop is stopped only
                // in this branch.
                if (audioPlayer.isPlaying() && Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.AUDIO_ID_PLAYER_COMP,false)) {
                    audioPlayer.pause();
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    showPausedNotification();
                    if(mHandler != null) {
                        mHandler.removeCallbacks(runnable);
                    }
                }

                // When the stored AUDIO_ID_PLAYER no longer matches audioId after an earlier play,
                // and CLICK_COMP is set, the pause becomes a new onPlay. Because the ids differ,
                // that onPlay loads the stored track. CLICK_PLAY_PAUSE is cleared first.
                if (Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) != audioId && flag && Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.CLICK_COMP,false)) {
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putBoolean(Utils.CLICK_PLAY_PAUSE, false)
                            .commit();
                    onPlay();
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.d("onDestroy onStop");
                // Cleared so the next onPlay reloads the track even if the stored ids still match.
                flag = false;

                Utils.getSharedPreferencesEditor(getBaseContext())
                        .putBoolean(Utils.IS_TIMER,false)
                        .putBoolean(Utils.FLAG_TIMER_PAUSE,false)
                        .commit();

                // Without FLAG_CLOSE_COMP, every playback key is reset: ids and part to 0, list to
                // empty, TIME_TIMER to -1, so nothing resumes. With it, part, id, list and
                // position are saved for onPlay's restore block. The position is milliseconds
                // divided by 1000 with truncation, so 95400 becomes 95.
                if (!Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.FLAG_CLOSE_COMP,false)) {
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART, 0)
                            .putInt(Utils.AUDIO_ID, 0)
                            .putInt(Utils.POSITION, 0)
                            .putString(Utils.AUDIO_LIST, "")
                            .putInt(Utils.PART_CURRENT, 0)
                            .putInt(Utils.AUDIO_ID_PLAYER, 0)
                            .putInt(Utils.PART_PLAYER, 0)
                            .putInt(Utils.TIME_TIMER, -1)
                            .commit();
                } else {
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART, part)
                            .putInt(Utils.AUDIO_ID, audioId)
                            .putInt(Utils.POSITION, (int) audioPlayer.getCurrentPosition()/ 1000)
                            .putBoolean(Utils.FLAG_CLOSE, true)
                            .putString(Utils.AUDIO_LIST, new Gson().toJson(audioList))
                            .putBoolean(Utils.CLICK_COMP,true)
                            .putInt(Utils.PART_CURRENT, 0)
                            .putInt(Utils.TIME_TIMER, -1)
                            .commit();
                }

                // Published before stopPlayback, while the player still reports the position that
                // setState reads.
                setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

                audioPlayer.stopPlayback();
                audioPlayer.setOnBufferUpdateListener(null);

                if(mHandler != null) {
                    mHandler.removeCallbacks(runnable);
                }

                // Ends the service. onDestroy then saves or clears the same keys again, using the
                // same FLAG_CLOSE_COMP test.
                stopSelf();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                // Every skip is logged as a play event.
                eventFirebase();
                Log.d("onSkipToPrevious");

                // When FLAG_NEXT_PREV_COMP is not set, id, part and list are reloaded from the
                // stored player keys. "prev_service" then steps from the stored position, and
                // NEXT_COMP is set. When it is set, the flag is consumed so only this one skip
                // takes the second path. "prev" then steps from the in-memory id and part, and the
                // new part is copied to PART_CURRENT.
                if(!Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.FLAG_NEXT_PREV_COMP,false)) {
                    audioId = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER,0);
                    part = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_PLAYER,0);
                    audioList = new Gson().fromJson(Utils.getSharedPreferences(getBaseContext()).getString(Utils.AUDIO_LIST_PLAYER,""), itemsListTypePlayer);

                    loadTrack("prev_service");

                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putBoolean(Utils.NEXT_COMP, true)
                            .commit();
                } else {
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putBoolean(Utils.FLAG_NEXT_PREV_COMP, false)
                            .commit();
                    loadTrack("prev");

                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART_CURRENT, part)
                            .commit();
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                eventFirebase();
                Log.d("onSkipToNext");

                // Same two paths as skip-to-previous, with the "next_service" and "next" actions.
                if(!Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.FLAG_NEXT_PREV_COMP,false)) {
                    audioId = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER,0);
                    part = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_PLAYER,0);
                    audioList = new Gson().fromJson(Utils.getSharedPreferences(getBaseContext()).getString(Utils.AUDIO_LIST_PLAYER,""), itemsListTypePlayer);

                    loadTrack("next_service");

                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putBoolean(Utils.NEXT_COMP, true)
                            .commit();
                } else {
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putBoolean(Utils.FLAG_NEXT_PREV_COMP, false)
                            .commit();

                    // On the flagged path the starting point comes from AUDIO_ID_CURRENT and
                    // PART_CURRENT, while the queue still comes from AUDIO_LIST_PLAYER.
                    audioId = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT,0);
                    part = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_CURRENT,0);
                    audioList = new Gson().fromJson(Utils.getSharedPreferences(getBaseContext()).getString(Utils.AUDIO_LIST_PLAYER,""), itemsListTypePlayer);

                    loadTrack("next");
                }
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                Log.d("onCustomAction", action, extras);

                eventFirebase();

                // The action name is also the playback type. extras must hold "part" and
                // "audioId", and Bundle.getInt yields 0 for a missing key. Every action except
                // "play default" must also carry a serializable "audioList". "play default" keeps
                // the current queue.
                type = action;

                if(!type.equals("play default"))
                    audioList = (ArrayList<AudioModel>) extras.getSerializable("audioList");

                part = extras.getInt("part");
                audioId = extras.getInt("audioId");

                // Picks how to load. With the mini player shown it uses "current_mini". If
                // CLICK_PLAYER_ADAPTER is set, or CLICK_PLAY_PAUSE is set and AUDIO_ID_CURRENT
                // differs from AUDIO_ID_PLAYER, it uses "current_play" and clears the adapter
                // flag, since && binds tighter than ||. Otherwise it uses "current", for which
                // loadTrack only sets audioId and starts no download.
                if(Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.SHOW_MINI_PLAYER,false)) {
                    loadTrack("current_mini");
                } else
                if(Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.CLICK_PLAY_PAUSE,false) && (Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT,0) != Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER,0)) || Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.CLICK_PLAYER_ADAPTER,false)) {
                    loadTrack("current_play");
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putBoolean(Utils.CLICK_PLAYER_ADAPTER,false)
                            .commit();
                } else
                    loadTrack("current");

                // CLICK_PLAY_PAUSE is consumed after every custom action, whichever branch ran.
                Utils.getSharedPreferencesEditor(getApplicationContext())
                        .putBoolean(Utils.CLICK_PLAY_PAUSE,false)
                        .commit();
            }

            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);
                Log.d("seekto", position);

                // The seek is applied only while the stored AUDIO_ID_PLAYER equals audioId, and is
                // dropped otherwise. The long position is narrowed to int milliseconds.
                if(Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == audioId) {
                    audioPlayer.seekTo((int) position);
                }
            }

            // Only the base behavior runs, so a play-from-URI request starts nothing here.
            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                super.onPlayFromUri(uri, extras);
            }

        };

    /**
     * Set when SKIPPING_TO_NEXT is published while FLAG_TIMER_PAUSE is set. The next PLAYING
     * publish then issues a pause and clears it, so a pending timer pause takes effect once the
     * following track starts.
     */
    boolean flag_pause_timer = false;

    /**
     * Requests lasting focus for the music stream, and later focus changes arrive in
     * onAudioFocusChange. Only an immediate grant returns true, so a failed request leaves onPlay
     * doing nothing.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result =
                audioManager.requestAudioFocus(
                        this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Shorthand for a state with buffered value 100 and no error message.
     */
    private void setMediaPlaybackState(int state) {
        setMediaPlaybackState(state, 100, null);
    }

    /**
     * Builds and publishes the session state. The allowed actions depend on the state, and the
     * extras carry part, audio_id and the queue for the UI. It also applies the timer-pause
     * handoff, so every state change passes through here.
     */
    private void setMediaPlaybackState(int state, int buffered, String errorMsg) {
        mState = state;
        Log.d("setMediaPlaybackState", state);
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();

        // setActions replaces the whole mask, so playing offers pause and other states offer play.
        // A stopped state is narrowed further below to stop alone.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            );
        } else {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_STOP
                            | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            );
        }

        if (state == PlaybackStateCompat.STATE_STOPPED) {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_STOP
            );
        }

        if(state == PlaybackStateCompat.STATE_BUFFERING) {
            // Only buffering states carry the buffered value, which is 100 when called through the
            // shorthand.
            playbackstateBuilder.setBufferedPosition(buffered);
        }

        if(errorMsg != null && !errorMsg.isEmpty()) {
            // Error code 0 with the text, and only when a non-empty message is given.
            playbackstateBuilder.setErrorMessage(0, errorMsg);
        }

        // Playback speed 0 means controllers do not extrapolate the position between updates.
        playbackstateBuilder.setState(state, audioPlayer.getCurrentPosition(), 0);

        Bundle extra = new Bundle();
        extra.putInt("part", part);
        extra.putInt("audio_id", audioId);

        // For buffering states the subtitle is the current file's title, which needs a model for
        // audioId and a valid part.
        if(state == PlaybackStateCompat.STATE_BUFFERING)
            extra.putString("subtitle", getAudioModel(audioId).files.get(part).title);
        extra.putSerializable("audioList", audioList);
        playbackstateBuilder.setExtras(extra);

        // A timer pause pending at a track change is moved from FLAG_TIMER_PAUSE to IS_TIMER and
        // remembered in flag_pause_timer.
        if(state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT && Utils.getSharedPreferences(getApplicationContext()).getBoolean(Utils.FLAG_TIMER_PAUSE,false)) {
            Utils.getSharedPreferencesEditor(getApplicationContext())
                    .putBoolean(Utils.FLAG_TIMER_PAUSE,false)
                    .putBoolean(Utils.IS_TIMER,true)
                    .commit();
            flag_pause_timer = true;
        }

        // The pause goes through the transport controls, so onPause does the real pausing, and
        // TIME_TIMER is reset to -1.
        if (state == PlaybackStateCompat.STATE_PLAYING && flag_pause_timer) {
            mMediaSessionCompat.getController().getTransportControls().pause();

            Utils.getSharedPreferencesEditor(getApplicationContext())
                    .putInt(Utils.TIME_TIMER, -1)
                    .commit();
            flag_pause_timer = false;
        }

        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * Publishes the current model's title, the current file's title as subtitle, bundled artwork
     * and the player's duration. It is called from onPrepared, when the duration is known, and
     * needs getAudioModel(audioId) to be non-null. The track number and count are fixed at 1.
     */
    private void initMediaSessionMetadata() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        Bitmap icon =
                BitmapFactory.decodeResource(
                        getResources(),
                        R.mipmap.ic_launcher);

        Bitmap albomArt =
                BitmapFactory.decodeResource(
                        getResources(),
                        R.mipmap.albom_art);

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albomArt);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albomArt);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getAudioModel(audioId).title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getAudioModel(audioId).title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, getAudioModel(audioId).files.get(part).title);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);

        metadataBuilder.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                audioPlayer.getDuration());

        mMediaSessionCompat.setMetadata(metadataBuilder.build());
    }

    /**
     * The channel id that createChannel registers and both notification builders use.
     */
    String CHANNEL_ID = "ru.gtrf";

    /**
     * Creates a low-importance channel, so there is no sound, with no badge and public lock-screen
     * visibility. It is called before every notification on Android O and later. Re-creating an
     * existing channel id does not change its importance.
     */
    private void createChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel =
                new NotificationChannel(
                        CHANNEL_ID,
                        "Плеер Радио ХХ века",
                        NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("Плеер Радио ХХ века");
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Builds the media-style notification for the playing state and keeps the service in the
     * foreground. Its actions are media-button pending intents that come back through
     * onStartCommand into the session callback. The notification id is the one the paused
     * notification replaces and that onDestroy and onTaskRemoved cancel.
     */
    private void showPlayingNotification() {
        MediaDescriptionCompat description = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // Before the first onPrepared there is no metadata, and the notification then has no title
        // or text.
        if (mMediaSessionCompat.getController().getMetadata() != null) {
            description =
                    mMediaSessionCompat.getController().getMetadata().getDescription();
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

        mediaStyle.setMediaSession(mMediaSessionCompat.getSessionToken());
        mediaStyle.setShowCancelButton(true);

        // The compact view shows indices 0 to 2, in the order the actions are added: previous,
        // pause, next. Stop appears only when expanded.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);

        mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(), PlaybackStateCompat.ACTION_STOP));

        builder.setStyle(mediaStyle);
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        builder.setSmallIcon(R.drawable.ic_notification_play);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(createContentIntent());

        if (description != null) {
            builder.setContentTitle(description.getTitle());
            builder.setContentText(description.getSubtitle());
        }

        // Ongoing, so it cannot be swiped away while playing. Dismissing it otherwise sends stop
        // through the delete intent.
        builder.setOngoing(true);

        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_previous, "Предыдущая", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_pause, "Пауза", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_next, "Следующая", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_close, "Стоп", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing the same id replaces the paused notification instead of adding a second one.
        startForeground(15164, notification);
    }

    /**
     * Same layout as the playing notification, but with play in the middle slot and not ongoing,
     * so it can be dismissed. startForeground is still called, so the service stays in the
     * foreground while paused.
     */
    private void showPausedNotification() {
        MediaDescriptionCompat description = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        if (mMediaSessionCompat.getController().getMetadata() != null) {
            description =
                    mMediaSessionCompat.getController().getMetadata().getDescription();
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

        mediaStyle.setMediaSession(mMediaSessionCompat.getSessionToken());
        mediaStyle.setShowCancelButton(true);

        mediaStyle.setShowActionsInCompactView(0, 1, 2);

        mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(), PlaybackStateCompat.ACTION_STOP));

        builder.setStyle(mediaStyle);
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        builder.setSmallIcon(R.drawable.ic_notification_play);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(createContentIntent());

        if (description != null) {
            builder.setContentTitle(description.getTitle());
            builder.setContentText(description.getSubtitle());
        }

        builder.setOngoing(false);

        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_previous, "Предыдущая", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_play_arrow, "Воспроизвести", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_next, "Следующая", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_action_close, "Стоп", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        startForeground(15164, notification);
    }

    /**
     * Opens MainActivity, reusing an existing top instance, with the current part, state, id and
     * queue as extras. With request code 0 and FLAG_UPDATE_CURRENT, each rebuild updates the
     * extras of the same pending intent.
     */
    private PendingIntent createContentIntent() {

        Intent openUI = new Intent(getApplicationContext(), MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle extra = new Bundle();
        extra.putInt("part", part);
        // Needs a published playback state, otherwise getPlaybackState returns null.
        extra.putInt("PlaybackState", mMediaSessionCompat.getController().getPlaybackState().getState());
        extra.putInt("audioId", audioId);
        extra.putSerializable("audioList", audioList);

        openUI.putExtras(extra);

        return PendingIntent.getActivity(
                getApplicationContext(), 0, openUI, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only a client whose package name equals this app's gets a browse root. Any other client gets
     * null and cannot connect.
     */
    @Override
    public BrowserRoot onGetRoot(String s, int i, Bundle bundle) {
        if (TextUtils.equals(s, this.getPackageName())) {
            return new BrowserRoot(
                    getString(R.string.app_name), null);
        }

        return null;
    }

    /**
     * The browse tree is never populated: every request is answered with null.
     */
    @Override
    public void onLoadChildren(
            String s,
            Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Hands media-button intents from the notification actions to the session callback.
        // Intents that are not media-button intents are ignored by handleIntent.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The player is created before the noisy receiver is registered, since the receiver and
        // the state publisher both use the player and the session.
        initMediaPlayer();
        initMediaSession();
        initNoisyReceiver();

        Log.d("onCreate", getSessionToken());
    }

    /**
     * Creates a player with a partial wake lock, so audio keeps playing with the screen off, and
     * attaches all listeners. loadTrack releases the old player and calls this again for every
     * file, so the listeners are always re-attached.
     */
    private void initMediaPlayer() {
        audioPlayer = new AudioPlayer(getApplicationContext());
        audioPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioPlayer.setVolume(1.0f, 1.0f);

        audioPlayer.setOnCompletionListener(this);

        audioPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.d("onPrepared");
                initMediaSessionMetadata();
                // Playback starts through the session's transport controls, so onPlay handles
                // focus, state, notification and start for every loaded file.
                mMediaSessionCompat.getController().getTransportControls().play();
            }
        });

        audioPlayer.setOnBufferUpdateListener(new OnBufferUpdateListener() {
            @Override
            public void onBufferingUpdate(int percent) {
            }
        });

        audioPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                // The error is reported with the current id and part, then published as an error
                // state with the exception message.
                String error_info = "error mediaplayer (" + e.getMessage() + ")" + " audioId=" + audioId + " part=" + part;
                FirebaseCrash.log(error_info);
                FirebaseCrash.report(new Exception(error_info));

                Log.e("setOnErrorListener", e.getMessage());
                setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, "Ошибка - " + e.getMessage());
                return false;
            }
        });
    }

    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);

        mMediaSessionCompat.setCallback(mMediaSessionCallback);

        // Asks the session to receive media-button and transport-control commands.
        mMediaSessionCompat.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);

        // A broadcast to MediaButtonReceiver, which then calls onStartCommand with the
        // media-button intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mMediaSessionCompat.setMediaButtonReceiver(pendingIntent);

        // Hands the session token to the browser service, so connecting controllers get this
        // session.
        setSessionToken(mMediaSessionCompat.getSessionToken());
    }

    private void initNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, filter);
    }

    /**
     * Reacts to focus changes that follow the request in successfullyRetrievedAudioFocus.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only if the last published state was playing, and always restores full
                // volume after ducking.
                if (mState == PlaybackStateCompat.STATE_PLAYING) {
                    if (audioPlayer != null) {
                        if (!audioPlayer.isPlaying()) {
                            Log.d("AUDIOFOCUS_GAIN mMediaPlayer.start()");
                            audioPlayer.start();
                        }
                        audioPlayer.setVolume(1.0f, 1.0f);
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss stops through the transport controls, so onStop saves or clears
                // the resume keys and stops the service.
                if (audioPlayer.isPlaying()) mMediaSessionCompat.getController().getTransportControls().stop();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A short loss pauses the player directly, without publishing a paused state or
                // changing the notification. mState stays PLAYING, so a later gain resumes it.
                audioPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (audioPlayer != null) {
                    // Ducking lowers both channels to 30% until focus returns.
                    audioPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    /**
     * Called when a file finishes. It sets NEXT_COMP, logs a play, then either stops or loads the
     * next file, and finally publishes SKIPPING_TO_NEXT, which arms a pending timer pause.
     */
    @Override
    public void onCompletion() {
        Log.d("onCompletion");

        Utils.getSharedPreferencesEditor(getApplicationContext())
                .putBoolean(Utils.NEXT_COMP, true)
                .commit();

        eventFirebase();

        // For "play search", finishing the last file of the model stored under AUDIO_ID_PLAYER
        // stops playback. With 3 files, part 2 gives 2 + 1 >= 3, so it stops. Any other type moves
        // on through "next_com".
        if(("play search".equals(type)) && (part + 1 >= getAudioModel(Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER,0)).files.size())) {
            mMediaSessionCompat.getController().getTransportControls().stop();
        }
        else {
            loadTrack("next_com");
        }

        setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
    }

    /**
     * Moves audioId and part according to action, then, for every action other than "current",
     * fetches a token for the chosen file and prepares a fresh player. The current audioId must be
     * in audioList, otherwise only an error state is published. Actions other than the step names
     * fall through to a plain reload of the current model and part.
     */
    public void loadTrack(String action) {
        AudioModel audioModel = getAudioModel(audioId);

        if (audioModel != null) {
            Log.d("repeate" , action, isNeedRepeate());
            // "next" steps from memory. From the last file, part becomes 0 and, unless repeat is
            // on, the following model is chosen, wrapping to the first. With 3 files, part 2 gives
            // part 0 of the next model, and part 1 gives part 2 with the action renamed NEXT_PART.
            if (action == "next" || action == "next_service") {
                if (action != "next_service") {
                    if (part + 1 >= audioModel.files.size()) {
                        part = 0;
                        if (!isNeedRepeate()) {
                            audioModel = getNextAudioModel(audioId);
                        }
                    } else {
                        part += 1;
                        action = "NEXT_PART";
                    }

                    // Both PART_PLAYER and PART_CURRENT follow the new part.
                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART_PLAYER, part)
                            .putInt(Utils.PART_CURRENT, part)
                            .commit();

                } else {
                    // "next_service" looks at the stored PART_PLAYER. When both the stored and the
                    // in-memory part are on the last file and repeat is off, it moves to the model
                    // after AUDIO_ID_PLAYER at part 0. When only the stored part is last, part is
                    // incremented. With repeat on at the last file, part stays as it is.
                    if (Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_PLAYER,0) + 1 >= audioModel.files.size()) {
                        if (!isNeedRepeate()) {
                            if(part + 1 >= audioModel.files.size()) {
                                audioModel = getNextAudioModel(Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0));
                                part = 0;

                                if (!isNeedRepeate()) {
                                    // Advances the stored AUDIO_ID_PLAYER to the next queue entry,
                                    // wrapping from last to first, the same step getNextAudioModel
                                    // makes. If the stored id is not in the list, nothing is
                                    // written.
                                    for (int i = 0; i < audioList.size(); i++) {
                                        if (audioList.get(i).audio_id == Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)) {
                                            if (i == audioList.size() - 1) {
                                                Utils.getSharedPreferencesEditor(getApplicationContext())
                                                        .putInt(Utils.AUDIO_ID_PLAYER, audioList.get(0).audio_id)
                                                        .commit();
                                                break;
                                            } else {
                                                Utils.getSharedPreferencesEditor(getApplicationContext())
                                                        .putInt(Utils.AUDIO_ID_PLAYER, audioList.get(i + 1).audio_id)
                                                        .commit();
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                part += 1;
                            }

                        }
                    } else {
                        part += 1;
                    }

                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART_PLAYER, part)
                            .commit();
                }
            }

            // "current_track" replaces the model with the one after the stored AUDIO_ID.
            if(action == "current_track")
                audioModel = getNextAudioModel(Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID, 0));

            // The completion step. From the last file, part becomes 0 and, unless repeat is on, it
            // moves to the model after the stored AUDIO_ID_PLAYER and advances that key too. With
            // repeat on, the same model restarts at part 0. Otherwise part is incremented.
            if (action == "next_com") {
                if (part + 1 >= audioModel.files.size()) {
                    part = 0;
                    if (!isNeedRepeate()) {
                        audioModel = getNextAudioModel(Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0));

                        for (int i = 0; i < audioList.size(); i++) {
                            if (audioList.get(i).audio_id == Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)) {
                                if (i == audioList.size() - 1) {
                                    Utils.getSharedPreferencesEditor(getApplicationContext())
                                            .putInt(Utils.AUDIO_ID_PLAYER, audioList.get(0).audio_id)
                                            .commit();
                                    break;
                                } else {
                                    Utils.getSharedPreferencesEditor(getApplicationContext())
                                            .putInt(Utils.AUDIO_ID_PLAYER, audioList.get(i + 1).audio_id)
                                            .commit();
                                    break;
                                }
                            }
                        }

                    }
                } else {
                    part += 1;
                }

                Utils.getSharedPreferencesEditor(getApplicationContext())
                        .putInt(Utils.PART_PLAYER, part)
                        .commit();
            }

            // "prev" steps from memory. From part 0 it stays at 0 and, unless repeat is on, moves
            // to the previous model, wrapping to the last, and starts at its first file, not its
            // last. Part 2 gives part 1 with the action renamed PREV_PART.
            if (action == "prev" || action == "prev_service") {
                if (action != "prev_service") {
                    if (part - 1 < 0) {
                        part = 0;
                        if (!isNeedRepeate()) {
                            audioModel = getPrevAudioModel(audioId);
                        }
                    } else {
                        part -= 1;
                        action = "PREV_PART";
                    }

                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART_PLAYER, part)
                            .commit();

                } else {
                    // "prev_service" uses the in-memory part. From part 0 it switches to the model
                    // before the stored AUDIO_ID_PLAYER. The stored id moves back one entry,
                    // wrapping from first to last, only when repeat is off.
                    if (part - 1 < 0) {
                        audioModel = getPrevAudioModel(Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0));
                        part = 0;

                        if (!isNeedRepeate()) {
                            for (int i = 0; i < audioList.size(); i++) {
                                if (audioList.get(i).audio_id == Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0)) {
                                    if (i == 0) {
                                        Utils.getSharedPreferencesEditor(getApplicationContext())
                                                .putInt(Utils.AUDIO_ID_PLAYER, audioList.get(audioList.size() - 1).audio_id)
                                                .commit();
                                        break;
                                    } else {
                                        Utils.getSharedPreferencesEditor(getApplicationContext())
                                                .putInt(Utils.AUDIO_ID_PLAYER, audioList.get(i - 1).audio_id)
                                                .commit();
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        part -= 1;
                    }

                    Utils.getSharedPreferencesEditor(getApplicationContext())
                            .putInt(Utils.PART_PLAYER, part)
                            .commit();
                }
            }

            // From here audioId follows whichever model was chosen, so later state extras,
            // metadata and getAudioModel all refer to it.
            audioId = audioModel.audio_id;

            // "current" ends here: audioId is updated and the existing player and source are kept.
            if(action != "current") {
                if (audioModel.files == null || audioModel.files.size() == 0) {
                    setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, "Ошибка");
                    return;
                }

                // part must be below files.size(), otherwise get throws.
                final int fileId = audioModel.files.get(part).file_id;

                // CONNECTING is shown while the token is fetched.
                setMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING, 0, null);

                new DownloadFileApi(getApplicationContext()).request("file/" + fileId + "/download", new ICallBackTApi<String>() {
                    @Override
                    public void onComplete(String token) {
                        // The download key is the Utils.sha256 digest of the token, the file id
                        // and a fixed suffix, joined in that order. It is appended to the server's
                        // download/file/ path.
                        String md5Str = Utils.sha256(token + fileId + "SALT_PLACEHOLDER");
                        Log.d("onComplete");
                        String url = BaseApi.SERVER + "download/file/" + md5Str;
                        // The old player is released and replaced before the new source is set.
                        // prepareAsync then leads to onPrepared, which sets metadata and plays.
                        if(audioPlayer != null) audioPlayer.release();
                        initMediaPlayer();
                        audioPlayer.setDataSource(Uri.parse(url));
                        audioPlayer.prepareAsync();
                    }

                    @Override
                    public void onException(RequestException e) {
                        Log.d("onExceptionFile", e);
                        // A failed token request leaves the old player untouched and publishes an
                        // error state, with no retry.
                        setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, "Файл не доступен");
                    }
                });
            }
        } else {
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, "Ошибка");
        }
    }

    /**
     * Read from the "repeate" preference, false by default. When on, stepping past either end of a
     * model stays in that model instead of moving along the queue.
     */
    private boolean isNeedRepeate() {
        return Utils.getSharedPreferences(getApplicationContext()).getBoolean("repeate", false);
    }

    /**
     * Linear search that returns the first model with a matching id, so duplicate ids resolve to
     * the earlier entry. It returns null for a null queue or an unknown id.
     */
    public AudioModel getAudioModel(int audioId) {
        if (audioList == null) {
            return null;
        }

        for (AudioModel model : audioList) {
            if (model.audio_id == audioId)
                return model;
        }

        return null;
    }

    /**
     * Returns the entry after the one with this id, wrapping from last to first. An unknown id
     * gives the first entry. With ids [4, 7, 9]: 7 gives 9, 9 gives 4, and 5 gives 4. The queue
     * must be non-null and non-empty.
     */
    private AudioModel getNextAudioModel(int audioId) {
        for (int i = 0; i < audioList.size(); i++) {
            if (audioList.get(i).audio_id == audioId) {
                if (i == audioList.size() - 1) {
                    return audioList.get(0);
                } else {
                    return audioList.get(i + 1);
                }
            }
        }

        return audioList.get(0);
    }

    /**
     * Returns the entry before the one with this id, wrapping from first to last. With ids [4, 7,
     * 9]: 4 gives 9 and 9 gives 7. An unknown id gives the first entry, 4, not the last.
     */
    private AudioModel getPrevAudioModel(int audioId) {
        for (int i = 0; i < audioList.size(); i++) {
            if (audioList.get(i).audio_id == audioId) {
                if (i == 0) {
                    return audioList.get(audioList.size() - 1);
                } else {
                    return audioList.get(i - 1);
                }
            }
        }

        return audioList.get(0);
    }

    /**
     * Stops audio, gives up focus, unregisters the noisy receiver, releases the session and
     * removes the notification. It then saves or clears the resume keys on the same
     * FLAG_CLOSE_COMP test as onStop, without the timer and CLICK_COMP keys.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("onDestroy");

        // Playback stops before focus is abandoned.
        if(audioPlayer != null)
            audioPlayer.stopPlayback();

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        // Pairs with the registration in onCreate.
        unregisterReceiver(mNoisyReceiver);

        mMediaSessionCompat.release();

        NotificationManagerCompat.from(this).cancel(15164);

        // Without FLAG_CLOSE_COMP every playback key is reset. Otherwise part, id, list and the
        // position in whole seconds are saved for the next onPlay.
        if(!Utils.getSharedPreferences(getBaseContext()).getBoolean(Utils.FLAG_CLOSE_COMP,false)) {
            Utils.getSharedPreferencesEditor(getApplicationContext())
                    .putInt(Utils.PART, 0)
                    .putInt(Utils.AUDIO_ID, 0)
                    .putInt(Utils.POSITION, 0)
                    .putString(Utils.AUDIO_LIST, "")
                    .putInt(Utils.PART_CURRENT, 0)
                    .putInt(Utils.AUDIO_ID_PLAYER, 0)
                    .putInt(Utils.PART_PLAYER, 0)
                    .commit();
        } else {
            Utils.getSharedPreferencesEditor(getApplicationContext())
                    .putInt(Utils.PART, part)
                    .putInt(Utils.AUDIO_ID, audioId)
                    .putInt(Utils.POSITION, (int) audioPlayer.getCurrentPosition()/ 1000)
                    .putBoolean(Utils.FLAG_CLOSE, true)
                    .putString(Utils.AUDIO_LIST, new Gson().toJson(audioList))
                    .putInt(Utils.PART_CURRENT, 0)
                    .commit();
        }

        // Released last, as the position above is read from it. A state refresh still queued
        // skips a player that is gone.
        if(audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Runs when the app's task is removed. It stops playback, removes the notification and stops
     * the service, and onDestroy then releases everything and saves or clears the keys.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("onTaskRemoved");

        if(audioPlayer != null)
            audioPlayer.stopPlayback();

        NotificationManagerCompat.from(this).cancel(15164);

        stopSelf();
    }

    /**
     * Logs a parameterless PLAYS_NUMBER event. It is called on each skip, each custom action and
     * each completed file.
     */
    public void eventFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("PLAYS_NUMBER", null);
    }

}
