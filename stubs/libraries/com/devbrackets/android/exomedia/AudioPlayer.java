// Stand-in for ExoMedia 4.x's AudioPlayer (no registry here serves that version): only the members
// BackgroundAudioService calls, handing the work to android.media.MediaPlayer. Like the library,
// it throws on no call: a control that does not fit the player's state is ignored, and failures
// reach the error listener as exceptions. A seek is reported at its target at once, and a stopped
// player still tells where it stopped.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class AudioPlayer {
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private long stoppedAt;
    private long seekingTo = -1;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferUpdateListener onBufferUpdateListener;
    private OnErrorListener onErrorListener;

    public AudioPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) onPreparedListener.onPrepared();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null) onCompletionListener.onCompletion();
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                seekingTo = -1;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (onBufferUpdateListener != null) onBufferUpdateListener.onBufferingUpdate(percent);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                return error(new Exception("MediaPlayer error " + what + " (" + extra + ")"));
            }
        });
    }

    private boolean error(Exception e) {
        return onErrorListener != null && onErrorListener.onError(e);
    }

    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        onBufferUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setDataSource(Uri uri) {
        prepared = false;
        stoppedAt = 0;
        seekingTo = -1;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, uri);
        } catch (Exception e) {
            error(e);
        }
    }

    public void prepareAsync() {
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            error(e);
        }
    }

    public void start() {
        if (prepared) mediaPlayer.start();
    }

    public void pause() {
        if (isPlaying()) mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(long milliseconds) {
        if (!prepared) return;
        seekingTo = milliseconds;
        mediaPlayer.seekTo((int) milliseconds);
    }

    public long getCurrentPosition() {
        if (!prepared) return stoppedAt;
        return seekingTo >= 0 ? seekingTo : mediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void stopPlayback() {
        if (prepared) {
            stoppedAt = getCurrentPosition();
            mediaPlayer.stop();
        }
        prepared = false;
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
