/*
 * Hosts the bottom-tab fragments and a PlayerView, and drives playback in BackgroundAudioService
 * through a MediaBrowserCompat connection. onCreate starts the service and connects; onConnected
 * builds the MediaControllerCompat, registers the state callback, replays any request queued by
 * setFilePlay and restores a saved session. The callback mirrors each playback state into
 * cash_state, mCurrentState, offline, the player view and the visible fragment. The transport
 * methods reach the service through the controller set in onConnected, so they depend on that
 * connection. Saved-session keys in shared preferences are read by openSaveAudio and cleared in
 * onStop and onDestroy.
 */
package ru.synovia.gtrfaudio;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.core.BaseActivity;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.fragment.FavoriteFragment;
import ru.synovia.gtrfaudio.fragment.FavoriteListFragment;
import ru.synovia.gtrfaudio.fragment.MainFragment;
import ru.synovia.gtrfaudio.fragment.SearchFragment;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

public class MainActivity extends BaseActivity {
    /**
     * Latest state that is not STOPPED, reset to null when a STOPPED state arrives.
     */
    public PlaybackStateCompat cash_state;
    FirebaseAnalytics mFirebaseAnalytics;
    public PlayerView playerView;
    private MediaControllerCompat mMediaControllerCompat;
    /**
     * Sleep timer created by startTimer.
     */
    public CountDownTimer timer = null;
    /**
     * Set when setFilePlay has to open a new connection first; onConnected then sends mType with
     * bundleToPlay and clears it.
     */
    private boolean needPlay;
    /**
     * Custom action name sent to the service together with bundleToPlay.
     */
    private String mType;
    /**
     * Starts at STATE_PAUSED, so the first toggle plays; set only to PLAYING or PAUSED by
     * callbacks, and overwritten by the launch intent.
     */
    private int mCurrentState;

    /**
     * Gson type for parsing the JSON lists kept in shared preferences; itemsListTypePlayer below
     * is the same type and is used for the player's list.
     */
    Type itemsListType = new TypeToken<ArrayList<AudioModel>>() {
    }.getType();
    Type itemsListTypePlayer = new TypeToken<ArrayList<AudioModel>>() {
    }.getType();
    private MediaBrowserCompat mMediaBrowserCompat;
    /**
     * Playback request with keys "audioList", "part" and "audioId", kept so it can be sent once
     * the connection is up.
     */
    private Bundle bundleToPlay;
    /**
     * 1 after STATE_ERROR, 0 after BUFFERING or CONNECTING; other states leave it as it is, and
     * while it is 1 tooglePlayPause sends nothing.
     */
    private int offline = 0;

    private MediaBrowserCompat.ConnectionCallback mMediaBrowserCompatConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();


            Log.d("BackgroundAudioService onConnected", mMediaBrowserCompat.getSessionToken());
            {

                // A controller from an earlier connection stops delivering here.
                if (mMediaControllerCompat != null)
                    mMediaControllerCompat.unregisterCallback(mMediaControllerCompatCallback);
                // The session token exists only once connected, so the controller can only be
                // built here.
                mMediaControllerCompat = new MediaControllerCompat(MainActivity.this, mMediaBrowserCompat.getSessionToken());
                mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
                // Registering the controller on the activity is what lets getMediaController(this)
                // in the other methods return it.
                MediaControllerCompat.setMediaController(MainActivity.this, mMediaControllerCompat);
                // The mini player appears when the activity was launched with extras or when the
                // service reports any non-stopped state.
                if ((getIntent() != null && getIntent().getExtras() != null) || isPlay()) {
                    playerView.showMiniPlayer();
                }
                // A request queued by setFilePlay before the connection existed is sent now,
                // exactly once.
                if (needPlay) {
                    needPlay = false;
                    MediaControllerCompat.getMediaController(MainActivity.this)
                            .getTransportControls()
                            .sendCustomAction(mType, bundleToPlay);
                }

                // Runs after the controller is set, because the session restore goes through
                // setFilePlay and seekTo.
                openSaveAudio();
            }


        }
    };

    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            if (state == null) {
                return;
            }
            // A STOPPED state drops the connection, so the next setFilePlay sees it disconnected
            // and reconnects.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                cash_state = null;
                if (mMediaBrowserCompat != null) {
                    mMediaBrowserCompat.disconnect();
                }
            } else {
                cash_state = state;
            }

            // Only PLAYING and PAUSED are copied, so BUFFERING or ERROR states do not change what
            // the next toggle does.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_PAUSED)
                mCurrentState = state.getState();

            ArrayList<AudioModel> audioList = (ArrayList<AudioModel>) state.getExtras().getSerializable("audioList");

            if (playerView.isBigPlayer()) {
                int audio_d = state.getExtras().getInt("audio_id");
                int part = state.getExtras().getInt("part", 0);
            } else {

                // Outside the big player, the mini player is refreshed from the player keys in
                // shared preferences rather than from the state extras.
                int audio_id = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.AUDIO_ID_PLAYER, 0);
                int part = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_PLAYER, 0);
                ArrayList<AudioModel> audioListPlayer = new Gson().fromJson(Utils.getSharedPreferences(getBaseContext()).getString(Utils.AUDIO_LIST_PLAYER, ""), itemsListTypePlayer);
                playerView.setAudioData(audioListPlayer, audio_id, part);
            }
            playerView.setState(state);
            // The visible fragment is cast to BaseFragment, so each fragment shown in this
            // activity has to extend it.
            if (getVisibleFragment() != null) {
                ((BaseFragment) getVisibleFragment()).setState(state);
            }
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_BUFFERING:
                    offline = 0;
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    offline = 1;

                    // A failed load leaves offline at 1 and shows a short message.
                    Toast.makeText(MainActivity.this, "\u0420\u00a4\u0420\u00b0\u0420\u2116\u0420\u00bb \u0420\u0405\u0420\u00b5 \u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u0453\u0420\u0457\u0420\u00b5\u0420\u0405, \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040a\u0421\u201a\u0420\u00b5 \u0420\u2019\u0420\u00b0\u0421\u20ac\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0454 \u0421\u0403\u0420\u00b5\u0421\u201a\u0420\u0451", Toast.LENGTH_SHORT).show();

                    break;
                case PlaybackStateCompat.STATE_CONNECTING:
                    offline = 0;
                    break;
            }

        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
            // Metadata updates without content are ignored.
            if (mediaMetadata != null) {
                playerView.setMetaDate(mediaMetadata);

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);
        // Starting at PAUSED makes the first toggle send play.
        mCurrentState = PlaybackStateCompat.STATE_PAUSED;
        playerView = findViewById(R.id.player);
        playerView.setFakeMiniPlayer(findViewById(R.id.fake_mini_player));
        playerView.setActivity(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        final BottomNavigationView navigation =
                (BottomNavigationView) findViewById(R.id.bottom_navigation);


        // Each tab fragment is created once and reused on every tab switch.
        MainFragment mainFragment = new MainFragment();
        SearchFragment searchFragment = new SearchFragment();
        FavoriteListFragment favoritelistFragment = new FavoriteListFragment();


        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Any tab selection closes the big player first.
                playerView.hideBigPlayer();
                switch (item.getItemId()) {
                    case R.id.action_main:
                        newFragment(mainFragment, R.layout.fragment_main, false);
                        break;
                    case R.id.action_search:
                        newFragment(searchFragment, R.layout.fragment_search, false);
                        break;
                    case R.id.action_favorites:
                        newFragment(favoritelistFragment, R.layout.fragment_favorite_list, false);
                        break;

                }
                return true;
            }
        });


        newFragment(mainFragment, R.layout.fragment_main, false);

        if (playerView != null) {
            playerView.setFakeMiniPlayer(findViewById(R.id.fake_mini_player));
            // Restores the player's part from PART_PLAYER, defaulting to 0.
            playerView.mPart = Utils.getSharedPreferences(getBaseContext()).getInt(Utils.PART_PLAYER, 0);
        }

        // On a new instance the browser field is still null, so this branch runs; the intent
        // extras become the connection's root hints.
        if ((mMediaBrowserCompat == null || !mMediaBrowserCompat.isConnected())) {
            Log.d("mMediaBrowserCompat reconect");
            mMediaBrowserCompat = new MediaBrowserCompat(this,
                    new ComponentName(this, BackgroundAudioService.class), mMediaBrowserCompatConnectionCallback,
                    getIntent().getExtras());
            // Starting the service as well as binding keeps it alive after the connection ends;
            // onDestroy stops it only when nothing is playing.
            startService(new Intent(this, BackgroundAudioService.class));
            mMediaBrowserCompat.connect();
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            ArrayList<AudioModel> audioList = (ArrayList<AudioModel>) bundle.getSerializable("audioList");
            int audio_i = bundle.getInt("audioId");
            // A launch intent without "PlaybackState" leaves mCurrentState at 0, which is not
            // PAUSED, so the next tooglePlayPause sends pause.
            mCurrentState = bundle.getInt("PlaybackState", 0);
            int part = bundle.getInt("part", 0);

            playerView.setAudioData(audioList, audio_i, part);
            playerView.showBigPlayer();

        }


    }

    @Override
    public void onBackPressed() {
        // Back first closes the big player and only otherwise leaves the activity.
        if (playerView.getVisibilityPlayer() == View.VISIBLE) {
            playerView.hideBigPlayer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restores a saved session only when a list and a nonzero audio id are saved and FLAG_CLOSE,
     * which the service sets when it saves them, is set. POSITION is in seconds; seekTo converts to
     * milliseconds.
     */
    private void openSaveAudio() {
        String audiolist = Utils.getSharedPreferences(this).getString(Utils.AUDIO_LIST, "");
        if (audiolist != null && !audiolist.equals("")) {
            if (Utils.getSharedPreferences(this).getInt(Utils.AUDIO_ID, 0) != 0 && Utils.getSharedPreferences(this).getBoolean(Utils.FLAG_CLOSE, false)) {
                int audio_id = Utils.getSharedPreferences(this).getInt(Utils.AUDIO_ID, 0);
                int part = Utils.getSharedPreferences(this).getInt(Utils.PART, 0);
                int position = Utils.getSharedPreferences(this).getInt(Utils.POSITION, 0);
                ArrayList<AudioModel> audioListPlayer = new Gson().fromJson(Utils.getSharedPreferences(this).getString(Utils.AUDIO_LIST, ""), itemsListType);
                // Player data is loaded before setFilePlay, and the seek comes after it so it
                // applies to the newly requested audio.
                playerView.showMiniPlayer();
                playerView.setAudioData(audioListPlayer, audio_id, part);
                playerView.setDataToPlayer();
                // Called from onConnected, so the connection is already up and the request is sent
                // right away rather than queued.
                setFilePlay(audioListPlayer, audio_id, part, "play audiolist");
                seekTo(position);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaControllerCompat != null && mMediaBrowserCompat != null) {
            mMediaControllerCompat.unregisterCallback(mMediaControllerCompatCallback);
            mMediaBrowserCompat.disconnect();
        }
        // isPlay is true for paused and buffering as well, so the service keeps running for any
        // non-stopped state.
        if (!isPlay()) {
            stopService(new Intent(this,
                    BackgroundAudioService.class));
        }
        // Clears the saved session so it is not restored next time, and resets the timer value to
        // -1.
        Utils.getSharedPreferencesEditor(getApplicationContext()).putInt(Utils.PART, 0).
                putInt(Utils.AUDIO_ID, 0).
                putInt(Utils.POSITION, 0).
                putString(Utils.AUDIO_LIST, "").
                putBoolean(Utils.FLAG_CLOSE, false).
                putInt(Utils.TIME_TIMER, -1).
                commit();
        playerView.isTimer = false;


    }

    @Override
    protected void onResume() {
        super.onResume();
        // FLAG_CLOSE_COMP is false while the activity is in the foreground; onPause sets it back
        // to true.
        Utils.getSharedPreferencesEditor(getApplicationContext()).
                putBoolean(Utils.FLAG_TIMER, false).
                putBoolean(Utils.FLAG_CLOSE_COMP, false).
                commit();
    }

    /**
     * Stores the request in fields first, so it survives when it has to wait for a connection.
     */
    public void setFilePlay(ArrayList<AudioModel> audioList, int audio_id, int part, String type) {
        bundleToPlay = new Bundle();
        bundleToPlay.putSerializable("audioList", audioList);
        bundleToPlay.putInt("part", part);
        bundleToPlay.putInt("audioId", audio_id);
        mType = type;

        playerView.setAudioData(audioList, audio_id, part);
        Log.d("setFilePlay", mMediaBrowserCompat);
        if (mMediaBrowserCompat != null && mMediaBrowserCompat.isConnected()) {

            // Pause is sent before the new request.
            MediaControllerCompat.getMediaController(this)
                    .getTransportControls()
                    .pause();
            MediaControllerCompat.getMediaController(this)
                    .getTransportControls()
                    .sendCustomAction(mType, bundleToPlay);


        } else {
            mMediaBrowserCompat = new MediaBrowserCompat(this,
                    new ComponentName(this, BackgroundAudioService.class), mMediaBrowserCompatConnectionCallback,
                    getIntent().getExtras());
            // After connect, onConnected sees needPlay and sends the stored request.
            startService(new Intent(this, BackgroundAudioService.class));
            mMediaBrowserCompat.connect();
            needPlay = true;
        }


    }

    public void skipToNext() {
        // Needs the controller registered in onConnected.
        MediaControllerCompat.getMediaController(this)
                .getTransportControls()
                .skipToNext();
        Utils.getSharedPreferencesEditor(getApplicationContext()).
                putBoolean(Utils.FLAG_NEXT_PREV_COMP, true).
                commit();
    }

    public void skipToPrev() {
        MediaControllerCompat.getMediaController(this)
                .getTransportControls()
                .skipToPrevious();
        Utils.getSharedPreferencesEditor(getApplicationContext()).
                putBoolean(Utils.FLAG_NEXT_PREV_COMP, true).
                commit();

    }

    public void seekTo(int pos) {
        try {
            // pos is in seconds and the controller takes milliseconds, so 90 becomes 90000;
            // without a controller the NullPointerException is swallowed and the seek is dropped.
            MediaControllerCompat.getMediaController(this)
                    .getTransportControls()
                    .seekTo(pos * 1000);
        } catch (NullPointerException e) {
        }

    }

    /**
     * Works from the locally tracked state and flips it at once; the next PLAYING or PAUSED
     * callback overwrites it with the service's real state.
     */
    public void tooglePlayPause() {
        Log.d("tooglePlayPause", mCurrentState);
        if (offline == 0) {
            if (mCurrentState == PlaybackStateCompat.STATE_PAUSED) {
                // Only the play branch is counted in analytics.
                eventFirebase();
                MediaControllerCompat.getMediaController(this)
                        .getTransportControls()
                        .play();
                mCurrentState = PlaybackStateCompat.STATE_PLAYING;
            } else {
                MediaControllerCompat.getMediaController(this)
                        .getTransportControls()
                        .pause();
                mCurrentState = PlaybackStateCompat.STATE_PAUSED;
            }
        } else {
            Toast.makeText(MainActivity.this, "\u0420\u00a4\u0420\u00b0\u0420\u2116\u0420\u00bb \u0420\u0405\u0420\u00b5 \u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u0453\u0420\u0457\u0420\u00b5\u0420\u0405, \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040a\u0421\u201a\u0420\u00b5 \u0420\u2019\u0420\u00b0\u0421\u20ac\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0454 \u0421\u0403\u0420\u00b5\u0421\u201a\u0420\u0451", Toast.LENGTH_SHORT).show();
            // offline stays 1 here, so every later tap shows the same message until a BUFFERING or
            // CONNECTING state clears it.
            mCurrentState = PlaybackStateCompat.STATE_PLAYING;

        }

    }

    public boolean isPlay() {
        // True for any non-STOPPED state, including PAUSED and BUFFERING; false when there is no
        // controller or no state yet.
        if (MediaControllerCompat.getMediaController(this) != null && MediaControllerCompat.getMediaController(this).getPlaybackState() != null && MediaControllerCompat.getMediaController(this).getPlaybackState().getState() != PlaybackStateCompat.STATE_STOPPED) {
            Log.d("isPlaying", MediaControllerCompat.getMediaController(this).getPlaybackState().getState());
            return true;
        } else {
            return false;
        }

    }


    public void Update() {
        // Only while the favorites layout is visible, a FavoriteFragment is added to
        // frame_layout_favorite with the title and id saved in preferences.
        if (isVisibleFragment(R.layout.fragment_favorite)) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.frame_layout_favorite, FavoriteFragment.newInstance(
                    Utils.getSharedPreferences(getBaseContext()).getString(Utils.TITLE_FAVORITE, ""),
                    Utils.getSharedPreferences(getBaseContext()).getLong(Utils.TITLE_ID, 0)));
            fragmentTransaction.commit();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears the same saved-session keys as onDestroy, except the timer value.
        Utils.getSharedPreferencesEditor(getApplicationContext()).putInt(Utils.PART, 0).
                putInt(Utils.AUDIO_ID, 0).
                putInt(Utils.POSITION, 0).
                putString(Utils.AUDIO_LIST, "").
                putBoolean(Utils.FLAG_CLOSE, false).
                commit();


    }

    @Override
    protected void onPause() {
        super.onPause();

        Utils.getSharedPreferencesEditor(getApplicationContext()).
                putBoolean(Utils.FLAG_CLOSE_COMP, true).
                commit();
    }

    /**
     * Sends directly through the controller, so unlike setFilePlay it requires an existing
     * connection.
     */
    public void LoadContent(ArrayList<AudioModel> audioList, int item, int part, String type) {
        playerView.setAudioData(audioList, item, part);

        bundleToPlay = new Bundle();
        bundleToPlay.putSerializable("audioList", audioList);
        bundleToPlay.putInt("part", part);
        bundleToPlay.putInt("audioId", item);

        mType = type;
        MediaControllerCompat.getMediaController(this)
                .getTransportControls()
                .pause();
        MediaControllerCompat.getMediaController(this)
                .getTransportControls()
                .sendCustomAction(mType, bundleToPlay);

    }

    public void startTimer(int minutes) {

        playerView.isTimer = true;
        playerView.checkTimer();
        // Minutes become milliseconds: 30 minutes gives 1,800,000 ms.
        long time = minutes * 1000 * 60;
        // The tick interval equals the whole duration, so onFinish does the work once at expiry.
        timer = new CountDownTimer(time, time) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                // If nothing is playing at expiry, nothing changes, including playerView.isTimer.
                if (playerView.isPlay) {
                    MediaControllerCompat.getMediaController(MainActivity.this)
                            .getTransportControls()
                            .pause();
                    // Records in preferences that the timer fired and resets its stored time to
                    // -1.
                    Utils.getSharedPreferencesEditor(getApplicationContext()).putBoolean(Utils.FLAG_TIMER, true).putInt(Utils.TIME_TIMER, -1).commit();
                    playerView.isTimer = false;
                    playerView.checkTimer();
                    playerView.Save();
                }
            }
        }.start();
    }


    public void eventFirebase() {

        // Logs one PLAYS_NUMBER event without parameters; it is called from the play branch of
        // tooglePlayPause.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);



        mFirebaseAnalytics.logEvent("PLAYS_NUMBER", null);
    }



}
