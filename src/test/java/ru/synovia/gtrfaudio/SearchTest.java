/*
 * Tests the search screen and the request rules that SearchApi and DownloadFileApi follow against
 * the test backend reached through Host. The screen tests type a term, tap and scroll, then poll
 * with Host.waitUntil until the adapter count or the playback state reaches the expected value.
 * The API tests call request directly through answer, which blocks until a callback has run. Some
 * tests stop the backend or shift its clock, so the @After method undoes both and each test starts
 * from a running backend.
 */
package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.api.DownloadFileApi;
import ru.synovia.gtrfaudio.api.SearchApi;
import ru.synovia.gtrfaudio.core.ICallBackTApi;
import ru.synovia.gtrfaudio.core.RequestException;
import ru.synovia.gtrfaudio.model.SearchModel;

/** The search screen, and the request rules of BaseApi it rests on. */
public class SearchTest extends AppTest {

    /**
     * Runs after every test, passed or failed, because several tests leave the backend stopped or
     * with a shifted clockOffset.
     */
    @After
    public void backendUp() {
        Host.backend().clockOffset = 0;
        Host.startBackend();
    }

    private RecyclerView results() {
        return screen(R.id.recycler_view);
    }

    /** What a BaseApi request answers: the result, or the failure's message. */
    private Object[] answer(SearchApi api, String term) {
        // One-element arrays because the anonymous callback can only capture effectively final
        // locals. answer[0] holds either a SearchModel or a failure's message String, so callers
        // cast to the one they expect.
        Object[] answer = new Object[1];
        // A separate done flag is needed because a finished request may still leave answer[0]
        // null, as the offline case below expects.
        boolean[] done = {false};
        api.request(term, 0, new ICallBackTApi<SearchModel>() {
            @Override
            public void onComplete(SearchModel result) {
                answer[0] = result;
                done[0] = true;
            }

            @Override
            public void onException(RequestException re) {
                answer[0] = re.getMessage();
                done[0] = true;
            }
        });
        // Nothing is read from answer until one of the two callbacks has set done.
        Host.waitUntil(() -> done[0]);
        return answer;
    }

    @Test
    public void aTermListsItsMatchesTenAPageAndThePlayIconPlays() {
        search("сказка");
        // Eleven rows for a first page of ten results means the list holds one extra row besides
        // the results.
        Host.waitUntil(() -> results().getAdapter().getItemCount() == 11);
        assertTrue(((TextView) row(R.id.recycler_view, 0).findViewById(R.id.title)).getText().toString().startsWith("Сказка про сонного ежа"));
        // Scrolling to index 10, that extra last row, must fetch the next page. The list then
        // grows to 13 rows, and the request log must show a search with offset=10.
        results().scrollToPosition(10);
        Host.waitUntil(() -> results().getAdapter().getItemCount() == 13);
        assertTrue(Host.backend().requests.stream().anyMatch(r -> r.startsWith("GET search?") && r.contains("offset=10")));
        // Scrolls back so row 0 is laid out again before its icon is tapped.
        results().scrollToPosition(0);
        tap(row(R.id.recycler_view, 0).findViewById(R.id.icon));
        // Playback is asynchronous, so the test waits until cash_state exists and reports
        // STATE_PLAYING. Only then is the audio_id extra checked to be 1011, the first result's
        // audio.
        Host.waitUntil(() -> activity.cash_state != null && activity.cash_state.getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(1011, activity.cash_state.getExtras().getInt("audio_id"));
    }

    @Test
    public void aResultIsUsableWhileItsListsLoadOrTheSessionConnects() {
        search("сказка");
        Host.waitUntil(() -> results().getAdapter().getItemCount() == 11);
        tap(row(R.id.recycler_view, 0).findViewById(R.id.btn_menu));
        menu("Добавить в избранное");
        Dialog picker = ShadowDialog.getLatestDialog();
        tap(picker.findViewById(R.id.save_item_list));
        // Saving from the picker while its lists may still be loading must show no toast at all.
        assertNull(toast());
        tap(picker.findViewById(R.id.cancel_dialog_save));
        // The AppTest helper is given row 0 and audio id 1011. The test then waits until the
        // player view contains title_fake.
        tapNewRowWhileConnecting(0, 1011);
        Host.waitUntil(() -> activity.playerView.findViewById(R.id.title_fake) != null);
    }

    @Test
    public void aFailedSearchShowsTheFailureAndItsRetrySearchesAgain() {
        // With the backend down, the first search fails, so row 0 is the footer rather than a
        // result.
        Host.stopBackend();
        search("сказка");
        // The footer view is taken once and reused after the restart, so its retry button must
        // work on the same row.
        View footer = row(R.id.recycler_view, 0);
        Host.waitUntil(() -> footer.findViewById(R.id.footer_retry).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.footer_error).getVisibility());
        Host.startBackend();
        tap(footer.findViewById(R.id.footer_retry));
        // After retry the first page loads as in a normal search: ten results plus the footer.
        Host.waitUntil(() -> results().getAdapter().getItemCount() == 11);
    }

    @Test
    public void aClockDifferenceIsRetriedSignedWithTheServersTime() {
        // A backend clock an hour behind this machine makes the first signed request fail on time.
        Host.backend().clockOffset = -3600;
        int before = Host.backend().requests.size();
        Object[] answer = answer(new SearchApi(activity), "ключ");
        assertEquals(1, ((SearchModel) answer[0]).count);
        // Exactly two new requests are expected: the refused one and a single retry.
        assertEquals(2, Host.backend().requests.size() - before);
        String retried = Host.backend().requests.get(before + 1);
        // The term must appear once in the retried request; this fails if the retry appends the
        // parameters to an address that already carries them.
        assertEquals(retried.indexOf("term="), retried.lastIndexOf("term="));
    }

    @Test
    public void aServerThatKeepsRefusingTheTimeIsGivenUpAfterThreeRetries() throws Exception {
        // Port 0 lets the system pick a free port. This server answers every call with 406 and the
        // body "100", so the time check never passes.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger calls = new AtomicInteger();
        refusing.createContext("/", exchange -> {
            calls.incrementAndGet();
            byte[] body = "100".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(406, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            String[] failure = new String[1];
            // The instance initializer of the anonymous subclass runs after DownloadFileApi's
            // constructor, so it replaces whatever base address that constructor put in url.
            DownloadFileApi api = new DownloadFileApi(activity) {
                {
                    url.setLength(0);
                    url.append("http://127.0.0.1:").append(refusing.getAddress().getPort()).append("/");
                }
            };
            api.request("file/10111/download", new ICallBackTApi<String>() {
                @Override
                public void onComplete(String token) {
                    // An unexpected success is recorded as text, so the assertion below fails with
                    // the token instead of the wait hanging.
                    failure[0] = "token " + token;
                }

                @Override
                public void onException(RequestException re) {
                    failure[0] = re.getMessage();
                }
            });
            Host.waitUntil(() -> failure[0] != null);
            assertEquals("ошибка delta", failure[0]);
            // Four calls means the first attempt plus three retries before the failure is
            // reported.
            assertEquals(4, calls.get());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            refusing.stop(0);
        }
    }

    @Test
    public void offlineAnAnswerSeenBeforeIsKeptAndANewOneFails() {
        // The first request is made online and must return one match for the term.
        assertEquals(1, ((SearchModel) answer(new SearchApi(activity), "ключ")[0]).count);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline to code that asks
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = Host.backend().requests.size();
        assertNull(answer(new SearchApi(activity), "ключ")[0]);
        // The term already seen answers null, while a new term fails with the offline message. The
        // unchanged request count shows neither call reached the backend.
        assertEquals("Отлючен интернет", answer(new SearchApi(activity), "гора")[0]);
        assertEquals(before, Host.backend().requests.size());
    }
}
