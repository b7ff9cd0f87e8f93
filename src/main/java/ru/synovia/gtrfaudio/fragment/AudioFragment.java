/*
 * Shows the audio entries of one compilation in a list and keeps their playback marks in step with
 * the player. newInstance puts the compilation id into the arguments, and onCreate reads it back
 * together with the "size" preference. onCreateView sets up the RecyclerView and starts two
 * RoomThreade jobs: one loads the compilation's audio rows with their files and installs an
 * AudioAdapter, the other loads the compilation title for the toolbar. onResume runs the same list
 * load again and replaces the adapter. Playback changes reach setState, which hands them to the
 * current adapter.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.adapter.AudioAdapter;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

public class AudioFragment extends BaseFragment {
    /**
     * Argument key for the compilation id passed from newInstance to onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private int compilationId;
    private RecyclerView recyclerView;
    private AudioAdapter adapter;
    /**
     * Text size offset in pixels from the "size" preference, 0 when unset; it is passed to every
     * AudioAdapter this fragment creates.
     */
    private float koef;

    public AudioFragment() {
        // Required empty public constructor
    }

    public static AudioFragment newInstance(int param1) {
        AudioFragment fragment = new AudioFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments compilationId stays 0, and the queries below then use id 0.
        if (getArguments() != null) {
            compilationId = getArguments().getInt(ARG_PARAM1);
        }
        koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_audio, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The background task runs the DAO queries, and the UI task then uses their result;
        // recyclerView must already be set up by this point because the UI task calls setAdapter
        // on it.
        new RoomThreade<>(getActivity(),
                new RoomThreade.BackgroundTask<List<AudioModel>>() {
                    @Override
                    public List<AudioModel> doInBackground(MyDatabase db) {
                        List<AudioModel> audioModels = mActivity.db.getAudioDao().getAll(compilationId);
                        // Each audio row gets the file rows that match both its compilation_id and
                        // its audio_id.
                        for (AudioModel audioModel : audioModels)
                            audioModel.files = (ArrayList) mActivity.db.getFileDao().getAll((audioModel.compilation_id), audioModel.audio_id);

                        return audioModels;
                    }
                },
                new RoomThreade.UiTask<List<AudioModel>>() {
                    @Override
                    public void runOnUIThread(List<AudioModel> some) {
                        adapter =  new AudioAdapter((MainActivity) getActivity(), some, koef);
                        recyclerView.setAdapter(adapter);
                    }
                });
        // A separate job fetches the compilation title, so the toolbar title can be set after the
        // list appears or before it.
        new RoomThreade<>(getActivity(),
                new RoomThreade.BackgroundTask<String>() {
                    @Override
                    public String doInBackground(MyDatabase db) {
                        return mActivity.db.getCompilationDao().getTitle(compilationId);
                    }
                },
                new RoomThreade.UiTask<String>() {
                    @Override
                    public void runOnUIThread(String title) {
                        setTitle(title);
                        try {
                            // getBytes with a charset name declares UnsupportedEncodingException,
                            // hence the catch; Java platforms must support UTF-8.
                            Log.d(new String(title.getBytes("UTF-8"), "UTF-8"));
                            Log.d(title.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the load from onCreateView; on the first display both jobs run, and the adapter
        // from whichever UI task finishes last stays in place.
        new RoomThreade<>(getActivity(),
                new RoomThreade.BackgroundTask<List<AudioModel>>() {
                    @Override
                    public List<AudioModel> doInBackground(MyDatabase db) {
                        List<AudioModel> audioModels = mActivity.db.getAudioDao().getAll(compilationId);
                        for (AudioModel audioModel : audioModels)
                            audioModel.files = (ArrayList)mActivity.db.getFileDao().getAll((audioModel.compilation_id), audioModel.audio_id);

                        return audioModels;
                    }
                },
                new RoomThreade.UiTask<List<AudioModel>>() {
                    @Override
                    public void runOnUIThread(List<AudioModel> some) {
                        adapter =  new AudioAdapter((MainActivity) getActivity(), some, koef);
                        recyclerView.setAdapter(adapter);
                    }
                });

    }

    @Override
    public void setState(PlaybackStateCompat new_state) {
        // Nothing happens until a state has arrived and an adapter has been installed.
        if (new_state != null && adapter != null) {
            // The first state is always accepted; after that, error and buffering states and
            // repeats of the current state code are ignored. For example, with the adapter at
            // STATE_PLAYING, STATE_PAUSED is applied, while STATE_BUFFERING or another
            // STATE_PLAYING is skipped.
            if (adapter.getState() == null || (new_state.getState() != PlaybackStateCompat.STATE_ERROR
                    && new_state.getState() != PlaybackStateCompat.STATE_BUFFERING
                    && new_state.getState() != adapter.getState().getState())) {
                adapter.setState(new_state);
                // The whole list is redrawn, because the changed state can affect any row.
                adapter.notifyDataSetChanged();
                Log.d("notifyDataSetChanged", new_state.getState());
            }
        }
    }

}
