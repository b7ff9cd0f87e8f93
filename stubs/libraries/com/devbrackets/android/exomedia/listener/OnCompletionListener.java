// Stand-in for ExoMedia 4.x (no registry here serves it): the listener BackgroundAudioService sets.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
