/*
 * Robolectric tests that walk the main screen, the tab buttons, a section's compilations, a
 * compilation's audio rows, the about screen and the back button, using the AppTest helpers to tap
 * and wait. Each test starts from an app launched afresh by the shared setup.
 */
package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.utils.Utils;

/** The main screen, its tabs, and the screens it opens. */
public class BrowseTest extends AppTest {

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private void tab(int id) {
        tap(activity.findViewById(id));
        // Waits until there is a visible fragment with a built view, before the caller asserts on
        // it.
        Host.waitUntil(() -> activity.getVisibleFragment() != null && activity.getVisibleFragment().getView() != null);
    }

    @Test
    public void theTabsSwitchTheMainScreens() {
        assertEquals("Аудиоархив радиопередач", title());
        ListView sections = screen(R.id.list);
        // The counts arrive from a background query after the plain titles are shown, so the test
        // waits for the counted text instead of reading it at once.
        Host.waitUntil(() -> sections.getAdapter().getItem(0).equals("Малышам (8)"));
        tab(R.id.action_search);
        assertTrue(activity.isVisibleFragment(R.layout.fragment_search));
        assertEquals("Поиск", title());
        tab(R.id.action_favorites);
        assertTrue(activity.isVisibleFragment(R.layout.fragment_favorite_list));
        tab(R.id.action_main);
        assertTrue(activity.isVisibleFragment(R.layout.fragment_main));
    }

    @Test
    public void aSectionListsItsCompilations() {
        ListView sections = screen(R.id.list);
        // Position 1 opens the section coded "junior". Its list must hold exactly two
        // compilations, and row 1 is the second of them.
        sections.performItemClick(null, 1, 1);
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_compilation));
        View row = row(R.id.recycler_view, 1);
        assertEquals("Младшим школьникам", title());
        assertEquals("Рассказы о природе", text(row, R.id.title));
        assertEquals("2/2", text(row, R.id.count));
        assertEquals(2, ((RecyclerView) screen(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void eachSectionShowsTheCompilationsOfItsCode() {
        String[] first = {"Сказки на ночь", "Волшебные сказки", "Приключения", "Радиоспектакли", "Сказки на ночь"};
        // Section 4 uses the "%" code, so its list is the largest: 8 rows against 2 for each coded
        // section.
        int[] counts = {2, 2, 2, 2, 8};
        for (int section = 0; section < first.length; section++) {
            ListView sections = screen(R.id.list);
            sections.performItemClick(null, section, section);
            Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_compilation));
            assertEquals(first[section], text(row(R.id.recycler_view, 0), R.id.title));
            assertEquals(counts[section], ((RecyclerView) screen(R.id.recycler_view)).getAdapter().getItemCount());
            // Back returns to the main screen, so the next pass can click another section; the
            // list view is looked up again on each pass.
            activity.onBackPressed();
            Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_main));
        }
    }

    @Test
    public void aCompilationListsItsAudioItems() {
        openCompilation(1, 0);
        Host.waitUntil(() -> title().equals("Волшебные сказки"));
        View row = row(R.id.recycler_view, 0);
        assertEquals("Сказка о трёх ключах  (1966)", text(row, R.id.title));
        assertEquals("Автор: Мария Соколова", text(row, R.id.actor1));
        assertEquals("Автор текста: Николай Орлов", text(row, R.id.actor2));
        assertEquals("2:33", text(row, R.id.duration));
        assertEquals("2 mb", text(row, R.id.size));
        TextView artists = row(R.id.recycler_view, 1).findViewById(R.id.actor2);
        String shown = artists.getText().toString();
        assertTrue(shown.startsWith("Исполнители: Елена Крылова"));
        // Three forced layout passes must leave the artists line exactly as it was first shown, so
        // nothing rewrites that text on relayout.
        for (int pass = 0; pass < 3; pass++) {
            artists.requestLayout();
            Host.waitUntil(() -> !artists.isLayoutRequested());
        }
        assertEquals(shown, artists.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionInTheChosenTextSize() {
        // Committed before the about screen opens, so its view is built with the new value.
        Utils.getSharedPreferencesEditor(activity).putInt("size", 6).commit();
        ListView sections = screen(R.id.list);
        sections.performItemClick(null, 5, 5);
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_about));
        TextView version = screen(R.id.version_name);
        assertEquals("О приложении", title());
        assertEquals("Версия 1.3.10", version.getText().toString());
        float base = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, activity.getResources().getDisplayMetrics());
        // The setting adds its value in pixels to a 14sp base. With 6, the expected size is the
        // pixel value of 14sp plus 6.
        assertEquals(base + 6, version.getTextSize(), 0.01);
    }

    @Test
    public void backClosesThePlayerBeforeLeavingTheScreen() {
        openCompilation(0, 0);
        tap(row(R.id.recycler_view, 0));
        assertEquals(View.VISIBLE, activity.playerView.getVisibilityPlayer());
        // The first back only hides the player and keeps the audio screen; the second back leaves
        // for the compilation list.
        activity.onBackPressed();
        Host.waitUntil(() -> true);
        assertEquals(View.GONE, activity.playerView.getVisibilityPlayer());
        assertTrue(activity.isVisibleFragment(R.layout.fragment_audio));
        activity.onBackPressed();
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_compilation));
    }
}
