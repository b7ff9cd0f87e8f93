/*
 * Shows the saved favourite lists. The view is built once and kept for back-stack returns, while
 * the title and the text-size setting are read again on each onCreateView. The lists themselves
 * are read from the database in onResume, which builds a new adapter from the fresh rows and
 * switches between the list and the empty text.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.adapter.FavoriteListAdapter;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.model.FavoriteListModel;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

/**
 * The favourite lists; a row opens its FavoriteFragment, its menu renames or deletes it.
 */
public class FavoriteListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private TextView text_no_comp;
    private float koef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Set on every onCreateView, before the early return, because the action bar belongs to
        // the activity and the previous screen may have changed it.
        setTitle("Избранное");
        // The "size" setting, 0 when unset. It is read before the early return, so a value changed
        // elsewhere reaches the adapter that the next onResume creates.
        koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
        if (isNoRotated())
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        text_no_comp = rootView.findViewById(R.id.text_no_comp);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lists made or renamed on other screens show up on every return.
        new RoomThreade<>(getActivity(),
                new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                    @Override
                    public List<FavoriteListModel> doInBackground(MyDatabase db) {
                        // The DAO call runs in the background task with the database handed in,
                        // and its rows reach runOnUIThread below.
                        return db.getFavoriteListDao().getAll();
                    }
                },
                new RoomThreade.UiTask<List<FavoriteListModel>>() {
                    @Override
                    public void runOnUIThread(List<FavoriteListModel> list) {
                        setVisible(list);
                        // A new adapter each time, rather than an update of the old one, so a
                        // deleted or renamed list leaves no stale row.
                        recyclerView.setAdapter(new FavoriteListAdapter((MainActivity) mActivity, FavoriteListFragment.this, list, koef));
                    }
                });
    }

    /**
     * Shows the lists, or the empty text when there are none.
     */
    public void setVisible(List<FavoriteListModel> list) {
        recyclerView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
        text_no_comp.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
