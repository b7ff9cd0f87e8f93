package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import org.junit.Test;

import ru.gtrf.R;

public class PlaybackTest extends AppTest {

    @Test
    public void playsAnItemFromAnAudioList() {
        openCompilation(0, 0);
        tap(row(R.id.recycler_view, 0).findViewById(R.id.icon));
        Host.waitUntil(() -> activity.cash_state != null && activity.cash_state.getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1011, activity.cash_state.getExtras().getInt("audio_id"));
        assertEquals("Сказка про сонного ежа", ((TextView) activity.playerView.findViewById(R.id.title)).getText().toString());
        assertTrue(Host.backend().requests.contains("GET file/10111/download"));
    }
}
