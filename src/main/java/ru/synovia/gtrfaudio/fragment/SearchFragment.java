/*
 * Runs catalogue searches through SearchApi and shows the results in a paging adapter. A search
 * action with non-blank text stores the term and asks for page 0. When page 0 answers, a new
 * adapter and a new scroll listener replace the old ones, and later pages are appended to that
 * adapter. The current page is kept in a field, so the footer's retry asks for the same page
 * again.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.adapter.SearchAdapter;
import ru.synovia.gtrfaudio.api.SearchApi;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.core.EndlessRecyclerOnScrollListener;
import ru.synovia.gtrfaudio.core.ICallBackTApi;
import ru.synovia.gtrfaudio.core.InfinityRecycleAdapter;
import ru.synovia.gtrfaudio.core.RequestException;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.SearchModel;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

/**
 * Searches the server's catalogue by a term, ten items a page; the next page loads on scrolling
 * to the end of the list.
 */
public class SearchFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    private String term;
    private int page;
    private float koef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Поиск");
        koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
        if (isNoRotated())
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = newAdapter();
        recyclerView.setAdapter(adapter);
        ((EditText) rootView.findViewById(R.id.term)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false and are left to the field's default handling.
                // A blank term still consumes the search action, but nothing is requested.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                String newTerm = v.getText().toString().trim();
                if (!newTerm.isEmpty()) {
                    term = newTerm;
                    request(0);
                }
                return true;
            }
        });
        return rootView;
    }

    private SearchAdapter newAdapter() {
        return new SearchAdapter((MainActivity) mActivity, new ArrayList<AudioModel>(), new InfinityRecycleAdapter.Reload() {
            @Override
            public void reload() {
                request(page);
            }
        }, koef);
    }

    private void request(final int page) {
        // Stored before the call, so a retry after a failure, through the adapter's Reload,
        // repeats exactly this page.
        this.page = page;
        // The footer of the adapter shown now turns to progress. For page 0 that is the previous
        // term's adapter, which is replaced when the answer arrives.
        adapter.showLoading();
        new SearchApi(mActivity).request(term, page, new ICallBackTApi<SearchModel>() {
            @Override
            public void onComplete(SearchModel result) {
                // null (not modified, or offline with a cached answer): what is shown stays.
                if (result == null) {
                    // The empty page only resets the footer, taking away the progress without
                    // adding rows.
                    adapter.addPage(new ArrayList<AudioModel>());
                    return;
                }
                if (page == 0) {
                    // A new term's results; the next pages load on scrolling to their end.
                    adapter = newAdapter();
                    recyclerView.setAdapter(adapter);
                    // Dropping the old listener first keeps it from counting on from the previous
                    // term's pages and requesting them for the new term.
                    recyclerView.clearOnScrollListeners();
                    recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(recyclerView.getLayoutManager()) {
                        @Override
                        public void onLoadMore(int current_page) {
                            // The listener counts pages from 1 and asks for its second first.
                            request(current_page - 1);
                        }
                    });
                }
                adapter.addPage(result.items);
            }

            @Override
            public void onException(RequestException re) {
                Log.d("search", re.getMessage());
                adapter.showError(re.getMessage());
            }
        });
    }

    @Override
    public void setState(PlaybackStateCompat new_state) {
        if (new_state != null && adapter != null) {
            // A state is taken when the adapter has none yet, or when it is neither error nor
            // buffering and differs from the adapter's current state. For example, PLAYING after
            // PAUSED redraws the rows, while BUFFERING or a repeated PLAYING is dropped.
            if (adapter.getState() == null || (new_state.getState() != PlaybackStateCompat.STATE_ERROR
                    && new_state.getState() != PlaybackStateCompat.STATE_BUFFERING
                    && new_state.getState() != adapter.getState().getState())) {
                adapter.setState(new_state);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
