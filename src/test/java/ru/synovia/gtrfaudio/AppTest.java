package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.core.BaseFragment;

/** What the tests share: the app launched from its start, and a person's taps on its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void launch() {
        // Each test starts from a freshly launched activity.
        activity = Host.launch();
    }

    /** The view with this id in the visible fragment. */
    protected <T extends View> T screen(int id) {
        // Waits for all three, since right after a tap the new fragment or its view may not exist
        // yet.
        Host.waitUntil(() -> activity.getVisibleFragment() != null && activity.getVisibleFragment().getView() != null
                && activity.getVisibleFragment().getView().findViewById(id) != null);
        return activity.getVisibleFragment().getView().findViewById(id);
    }

    /** Row position of the list with this id on the visible screen, once it is bound. */
    protected View row(int listId, int position) {
        RecyclerView list = screen(listId);
        // Waits for enough rows, then scrolls, because a position off screen has no holder.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected void tap(View view) {
        assertNotNull(view);
        view.performClick();
        Host.waitUntil(() -> true);
    }

    /** Taps the item with this title in the popup menu that is showing, and lets no more happen yet. */
    @SuppressWarnings("unchecked")
    protected void menu(String title) {
        Host.waitUntil(() -> popup() != null);
        ListView items = popup();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                // The view is null, so the list's click listener gets only the position and the
                // id.
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @SuppressWarnings("unchecked")
    private ListView popup() {
        // Popup menus show in windows of their own, outside the activity's views, so every window
        // root is searched.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Newest window first, so the popup opened last is found before older ones.
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView list = find(windows.get(i), ListView.class);
            // Taken as the menu only if its first item is a MenuItem and it is shown. Screen lists
            // fail the MenuItem test.
            if (list != null && list.getCount() > 0 && list.getItemAtPosition(0) instanceof MenuItem && list.isShown()) return list;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first. The first match in child order is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The dialog that was shown last, once it is showing. */
    protected Dialog dialog(int withViewId) {
        // Also waits for a view with this id, so a dialog shown earlier is not taken for the one
        // expected.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(withViewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected String toast() {
        // Null while no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs a query of the app's database off the main thread, as Room asks. */
    static <T> T query(Callable<T> query) {
        try {
            // get() blocks the test thread until the query ends. A failure comes back wrapped in
            // IllegalStateException.
            return Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Searches the term from the search tab, as a person types it and presses search. */
    protected void search(String term) {
        tap(activity.findViewById(R.id.action_search));
        EditText field = screen(R.id.term);
        field.setText(term);
        // Fires the editor action directly, so the listener sees IME_ACTION_SEARCH without a
        // keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Shows the visible screen that the session connects to this item, as the activity passes
     * states on, then taps a row made afresh for the item at this position.
     */
    @SuppressWarnings("unchecked")
    protected void tapNewRowWhileConnecting(int position, int audioId) {
        Bundle extras = new Bundle();
        extras.putInt("audio_id", audioId);
        ((BaseFragment) activity.getVisibleFragment()).setState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_CONNECTING, 0, 0).setExtras(extras).build());
        RecyclerView list = screen(R.id.recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Made and bound outside the RecyclerView, so the row shows the state just set, not a row
        // laid out before it.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        tap(holder.itemView);
    }

    /** Opens a section of the main screen, then one of its compilations. */
    protected void openCompilation(int section, int position) {
        ListView sections = screen(R.id.list);
        // Null view with the position as id, as a list click would pass them.
        sections.performItemClick(null, section, section);
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_compilation));
        tap(row(R.id.recycler_view, position));
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_audio));
    }
}
