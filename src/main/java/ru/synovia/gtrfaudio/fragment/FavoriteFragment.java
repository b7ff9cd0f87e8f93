/*
 * Shows the audio entries saved in one favorites list, which is identified by IDS and titled
 * name_list, or a placeholder text when the list has no entries. onCreateView saves the list's
 * title and id to preferences, adjusts the toolbar and inflates the layout. onResume loads every
 * favorite in the background and keeps those whose ids equals IDS and whose audio row still
 * exists, attaching their files. It then calls setVisible, which scans the favorites again to
 * choose between the list and the placeholder, and installs a FavoriteAdapter. flag_item_copm is
 * shared between these background scans and setVisible's UI task.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.adapter.FavoriteAdapter;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.FavoriteModel;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

public class FavoriteFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String name_list;
    /**
     * Id of the favorites list on show; only favorite rows whose ids field equals it are listed.
     */
    private long IDS;
    private TextView text_no_comp;
    private RecyclerView recyclerView; private FavoriteAdapter adapter;
    private float koef;
    /**
     * Set to true by a background scan when at least one matching favorite with an existing audio
     * row is found, then read and reset to false by setVisible's UI task.
     */
    private Boolean flag_item_copm = false;

    public FavoriteFragment() {
        // Required empty public constructor
    }

    public static FavoriteFragment newInstance(String param1, long param2) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putLong(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            name_list = getArguments().getString(ARG_PARAM1);
            IDS = getArguments().getLong(ARG_PARAM2);
        }
        koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(name_list);
        // commit() writes the title and id under the Utils keys synchronously, before the method
        // goes on.
        Utils.getSharedPreferencesEditor(mActivity.getApplicationContext()).putString(Utils.TITLE_FAVORITE, name_list).putLong(Utils.TITLE_ID, IDS).commit();
        setSubtitle("");
        // Reads the size preference again after onCreate, so adapters created from now on use the
        // latest value.
        koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
        toolbar.setNavigationIcon(null);
        // When isNoRotated() is true the kept root view, with its recyclerView and text_no_comp,
        // is reused instead of inflating a new one.
        if (isNoRotated())
            return rootView;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        text_no_comp = rootView.findViewById(R.id.text_no_comp);
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so favorites added or removed while the screen was
        // hidden are shown.
        new RoomThreade<>(getActivity(),
                new RoomThreade.BackgroundTask<List<AudioModel>>() {
                    @Override
                    public List<AudioModel> doInBackground(MyDatabase db) {
                        List<FavoriteModel> favoriteModels = db.getFavoriteDao().getAll();
                        List<AudioModel> audioModels = new ArrayList<>();
                        for (FavoriteModel favoriteModel : favoriteModels) {
                            AudioModel buf = db.getAudioDao().getByAudioId(favoriteModel.audio_id);
                            // A favorite whose audio row is no longer found is skipped and does
                            // not set the flag.
                            if (buf != null) {
                                if (favoriteModel.ids == IDS) {
                                    flag_item_copm = true;
                                    // A compilation_id of 0 makes the file lookup use the audio id
                                    // alone; otherwise both ids are used. For example, a favorite
                                    // with compilation_id 0 and audio_id 7 calls getAll(7), while
                                    // compilation_id 3 calls getAll(3, 7).
                                    if (favoriteModel.compilation_id == 0)
                                        buf.files = (ArrayList) db.getFileDao().getAll(favoriteModel.audio_id);
                                    else
                                        buf.files = (ArrayList) db.getFileDao().getAll(
                                                favoriteModel.compilation_id, favoriteModel.audio_id);
                                    audioModels.add(buf);
                                }
                            }
                        }
                        return audioModels;
                    }
                },
                new RoomThreade.UiTask<List<AudioModel>>() {
                    @Override
                    public void runOnUIThread(List<AudioModel> audios) {
                        // setVisible starts its own asynchronous scan, so visibility may change
                        // just after the adapter below is installed.
                        setVisible();
                        adapter = new FavoriteAdapter((MainActivity) mActivity, FavoriteFragment.this, audios, koef);
                        recyclerView.setAdapter(adapter);
                    }
                });

    }

    /**
     * Same filter as in the audio list: the first state is always taken, and after that error and
     * buffering states and repeats of the current code are ignored.
     */
    @Override
    public void setState(PlaybackStateCompat new_state) {
        if (new_state != null && adapter != null) {
            if (adapter.getState() == null || (new_state.getState() != PlaybackStateCompat.STATE_ERROR
                    && new_state.getState() != PlaybackStateCompat.STATE_BUFFERING
                    && new_state.getState() != adapter.getState().getState())) {
                adapter.setState(new_state);
                adapter.notifyDataSetChanged();
                Log.d("notifyDataSetChanged", new_state.getState());
            }
        }
    }

    /**
     * Scans the favorites only to set flag_item_copm; the UI task then shows either the list or
     * the placeholder text.
     */
    public void setVisible() {
        new RoomThreade<>(getActivity(),
                new RoomThreade.BackgroundTask<List<AudioModel>>() {
                    @Override
                    public List<AudioModel> doInBackground(MyDatabase db) {
                        List<FavoriteModel> favoriteModels = db.getFavoriteDao().getAll();
                        ArrayList<AudioModel> audioModels = new ArrayList<>();
                        for (FavoriteModel favoriteModel : favoriteModels) {
                            AudioModel buf = db.getAudioDao().getByAudioId(favoriteModel.audio_id);
                            if (buf != null) {
                                if (favoriteModel.ids == IDS)
                                    flag_item_copm = true;
                            }
                        }
                        return audioModels;
                    }
                },
                new RoomThreade.UiTask<List<AudioModel>>() {
                    @Override
                    public void runOnUIThread(List<AudioModel> audios) {
                        // The flag is reset after the list is shown, so the next scan starts from
                        // false; in the other branch it is already false.
                        if (flag_item_copm) {
                            recyclerView.setVisibility(View.VISIBLE);
                            text_no_comp.setVisibility(View.GONE);
                            flag_item_copm = false;
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            text_no_comp.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

}
