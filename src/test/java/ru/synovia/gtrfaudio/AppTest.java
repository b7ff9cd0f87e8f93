package ru.synovia.gtrfaudio;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.gtrf.R;

/** What the tests share: the app launched from its start, and a person's taps on its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void launch() {
        activity = Host.launch();
    }

    /** The view with this id in the visible fragment. */
    protected <T extends View> T screen(int id) {
        Host.waitUntil(() -> activity.getVisibleFragment() != null && activity.getVisibleFragment().getView() != null
                && activity.getVisibleFragment().getView().findViewById(id) != null);
        return activity.getVisibleFragment().getView().findViewById(id);
    }

    /** Row position of the list with this id on the visible screen, once it is bound. */
    protected View row(int listId, int position) {
        RecyclerView list = screen(listId);
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected void tap(View view) {
        assertNotNull(view);
        view.performClick();
        Host.waitUntil(() -> true);
    }

    /** Opens a section of the main screen, then one of its compilations. */
    protected void openCompilation(int section, int position) {
        ListView sections = screen(R.id.list);
        sections.performItemClick(null, section, section);
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_compilation));
        tap(row(R.id.recycler_view, position));
        Host.waitUntil(() -> activity.isVisibleFragment(R.layout.fragment_audio));
    }
}
