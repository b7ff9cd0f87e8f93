/*
 * Robolectric tests for favourite lists: adding an audio item from a row's menu or from the big
 * player's heart, naming and renaming lists with their empty-name and taken-name checks, and
 * deleting a list together with its favourites. The database is read and filled through DAO calls
 * that query runs off the main thread. The screens are driven by taps, popup menu choices and
 * dialog fields.
 */
package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.model.FavoriteListModel;
import ru.synovia.gtrfaudio.model.FavoriteModel;

/** Adding to and removing from favourite lists, and the lists themselves. */
public class FavoritesTest extends AppTest {

    private FavoriteModel favourite(int audioId) {
        // Null when the audio item is in no list, which is how removals are awaited.
        return query(() -> activity.db.getFavoriteDao().check(audioId));
    }

    private FavoriteListModel list(String name) {
        return query(() -> activity.db.getFavoriteListDao().check(name));
    }

    private long makeList(String name, int... audioIds) {
        return query(() -> {
            FavoriteListModel list = new FavoriteListModel();
            list.name = name;
            activity.db.getFavoriteListDao().insertAll(list);
            // The new list's id is read back by its name, and each favourite is tied to that id
            // through ids.
            long ids = activity.db.getFavoriteListDao().check(name).ids;
            for (int audioId : audioIds) {
                FavoriteModel favourite = new FavoriteModel();
                favourite.audio_id = audioId;
                // Matches what adding through the app stores: audio 1011 gets compilation 101, as
                // the first test asserts.
                favourite.compilation_id = audioId / 10;
                favourite.ids = ids;
                activity.db.getFavoriteDao().insertAll(favourite);
            }
            return ids;
        });
    }

    /** The list picker, opened from an audio row's menu, with its lists loaded. */
    private Dialog pickerFromRow(int position) {
        tap(row(R.id.recycler_view, position).findViewById(R.id.btn_menu));
        menu("Добавить в избранное");
        Dialog picker = dialog(R.id.spinner_list);
        // Waits for the spinner to get its adapter, so the picker's lists are loaded before any
        // save.
        Host.waitUntil(() -> ((Spinner) picker.findViewById(R.id.spinner_list)).getAdapter() != null);
        return picker;
    }

    /** Opens the naming dialog from a picker and submits the name. */
    private Dialog name(Dialog dialog, int button, String name) {
        // Button 0 means the naming dialog is already showing, as after a rejected name or the
        // rename menu item, so nothing is tapped first.
        if (button != 0) tap(dialog.findViewById(button));
        // The naming dialog is told apart from the picker by its text_length view.
        Dialog naming = dialog(R.id.text_length);
        ((EditText) naming.findViewById(R.id.name)).setText(name);
        tap(naming.findViewById(R.id.add_list));
        // Returned so a test can type a second name into the same dialog after a rejection toast.
        return naming;
    }

    @Test
    public void aRowsMenuAddsToANewOrAnExistingListAndRemoves() {
        openCompilation(0, 0);
        name(pickerFromRow(0), R.id.add_list, "На ночь");
        Host.waitUntil(() -> favourite(1011) != null);
        assertEquals(list("На ночь").ids, favourite(1011).ids);
        assertEquals(101, favourite(1011).compilation_id);
        assertEquals("Успешно сохранено", toast());

        // With one list already there, save puts row 1, audio 1012, into it without naming a new
        // list.
        tap(pickerFromRow(1).findViewById(R.id.save_item_list));
        Host.waitUntil(() -> favourite(1012) != null);
        assertEquals(list("На ночь").ids, favourite(1012).ids);

        tap(row(R.id.recycler_view, 0).findViewById(R.id.btn_menu));
        menu("Удалить из избранного");
        Host.waitUntil(() -> favourite(1011) == null);
        assertNotNull(favourite(1012));
    }

    @Test
    public void aListNeedsANameNotTakenAndSavingNeedsAList() {
        openCompilation(0, 0);
        tap(row(R.id.recycler_view, 0).findViewById(R.id.btn_menu));
        menu("Добавить в избранное");
        // Saving on the newest dialog right after the menu choice, before its lists are awaited,
        // must show no toast at all.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.save_item_list));
        assertNull(toast());
        Dialog picker = pickerFromRow(0);
        tap(picker.findViewById(R.id.save_item_list));
        // With the lists loaded and none made yet, saving asks for a list instead.
        assertEquals("Добавьте хотя бы 1 список", toast());
        Dialog naming = name(picker, R.id.add_list, "");
        Host.waitUntil(() -> "Введите название".equals(toast()));
        // The same naming dialog then takes a valid name, which creates the list and saves row 0
        // into it.
        name(naming, 0, "Вечер");
        Host.waitUntil(() -> favourite(1011) != null);
        name(pickerFromRow(1), R.id.add_list, "Вечер");
        // A second list with a taken name is refused, and row 1 is saved nowhere.
        Host.waitUntil(() -> "Список с таким именем уже существует".equals(toast()));
        assertNull(favourite(1012));
    }

    @Test
    public void theBigPlayersHeartAddsAndRemoves() {
        long ids = makeList("Любимое");
        openCompilation(0, 0);
        tap(row(R.id.recycler_view, 0).findViewById(R.id.icon));
        // Playback of row 0 is started from its icon and awaited through the activity's cached
        // state.
        Host.waitUntil(() -> activity.cash_state != null && activity.cash_state.getState() == PlaybackStateCompat.STATE_PLAYING);
        tap(row(R.id.recycler_view, 1));
        Host.waitUntil(() -> activity.playerView.findViewById(R.id.title_fake) != null);
        tap(activity.playerView.findViewById(R.id.btn_close_player));
        tap(row(R.id.recycler_view, 0));
        // Tapping row 0 again, the item now playing, must bring up the big player with its heart
        // button.
        Host.waitUntil(() -> activity.playerView.isBigPlayer());
        tap(activity.playerView.findViewById(R.id.btn_favorite));
        Dialog picker = dialog(R.id.spinner_list);
        Host.waitUntil(() -> ((Spinner) picker.findViewById(R.id.spinner_list)).getAdapter() != null);
        tap(picker.findViewById(R.id.save_item_list));
        Host.waitUntil(() -> favourite(1011) != null);
        assertEquals(ids, favourite(1011).ids);
        // A second heart tap on the saved item removes it; a third opens the picker again, where a
        // new list is made.
        tap(activity.playerView.findViewById(R.id.btn_favorite));
        Host.waitUntil(() -> favourite(1011) == null);
        tap(activity.playerView.findViewById(R.id.btn_favorite));
        name(dialog(R.id.spinner_list), R.id.add_list, "Вечер");
        Host.waitUntil(() -> favourite(1011) != null);
        assertEquals(list("Вечер").ids, favourite(1011).ids);
        assertNull(favourite(1012));
    }

    @Test
    public void theListsOpenRenameAndDeleteWithOnlyTheirFavourites() {
        // Two lists: "Вечер" holds 1011 and 1012, and "Утро" holds 2011, which later shows that a
        // deletion removes only the deleted list's favourites.
        makeList("Вечер", 1011, 1012);
        makeList("Утро", 2011);
        tap(activity.findViewById(R.id.action_favorites));
        assertEquals("Вечер", ((TextView) row(R.id.recycler_view, 0).findViewById(R.id.playlist_name)).getText().toString());

        tap(row(R.id.recycler_view, 0));
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_favorite));
        Host.waitUntil(() -> ((RecyclerView) screen(R.id.recycler_view)).getAdapter() != null
                && ((RecyclerView) screen(R.id.recycler_view)).getAdapter().getItemCount() == 2);
        assertEquals("Вечер", activity.getSupportActionBar().getTitle().toString());
        // Plays row 0 through a holder made afresh while the session reports connecting to 1011,
        // and the player must open.
        tapNewRowWhileConnecting(0, 1011);
        Host.waitUntil(() -> activity.playerView.findViewById(R.id.title_fake) != null);
        tap(activity.playerView.findViewById(R.id.btn_close_player));
        activity.onBackPressed();
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_favorite_list));

        tap(row(R.id.recycler_view, 1).findViewById(R.id.open_menu));
        menu("Переименовать");
        name(null, 0, "День");
        Host.waitUntil(() -> list("День") != null);

        tap(row(R.id.recycler_view, 0).findViewById(R.id.open_menu));
        menu("Удалить");
        Host.waitUntil(() -> list("Вечер") == null);
        // Deleting "Вечер" removes both of its favourites, while audio 2011 in the other list
        // stays.
        Host.waitUntil(() -> favourite(1011) == null && favourite(1012) == null);
        assertNotNull(favourite(2011));
    }

    @Test
    public void renamingNeedsANameNotTaken() {
        makeList("Вечер");
        makeList("Утро");
        tap(activity.findViewById(R.id.action_favorites));
        tap(row(R.id.recycler_view, 1).findViewById(R.id.open_menu));
        menu("Переименовать");
        Dialog naming = name(null, 0, "");
        Host.waitUntil(() -> "Введите название".equals(toast()));
        name(naming, 0, "Вечер");
        Host.waitUntil(() -> "Список с таким именем уже существует".equals(toast()));
        assertNotNull(list("Утро"));
    }

    @Test
    public void emptyListsAndAnEmptyListShowTheirTexts() {
        tap(activity.findViewById(R.id.action_favorites));
        View none = screen(R.id.text_no_comp);
        Host.waitUntil(() -> none.getVisibility() == View.VISIBLE);
        makeList("Пустой");
        // Switching away and back makes the list screen resume, which reloads the lists so the new
        // empty one appears.
        tap(activity.findViewById(R.id.action_main));
        tap(activity.findViewById(R.id.action_favorites));
        tap(row(R.id.recycler_view, 0));
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_favorite));
        View empty = screen(R.id.text_no_comp);
        // The opened list has no favourites, so its own screen shows its empty text.
        Host.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
    }
}
