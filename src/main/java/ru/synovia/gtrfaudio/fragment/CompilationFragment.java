/*
 * Lists the audio compilations of one age section and opens a compilation's audio list when it is
 * tapped. The section index given to newInstance selects both the toolbar title and the DAO query:
 * 0 to 3 query the named sections, 4 loads every compilation, and any other value gives no title
 * and an empty list. The query runs on a plain Thread, which builds the adapter and posts only
 * setAdapter to the UI thread. A tap reads the compilation id from the row view's tag and replaces
 * this screen with an AudioFragment.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.adapter.CompilationsAdapter;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.model.CompilationModel;
import ru.synovia.gtrfaudio.utils.Utils;

public class CompilationFragment extends BaseFragment {

    private CompilationsAdapter compilationsAdapter = null;
    private static final String ARG_PARAM1 = "sections";
    /**
     * Section index from the arguments; it selects the title and the query together, so both
     * switches must use the same numbering.
     */
    private int sections;
    private RecyclerView recyclerView;
    /**
     * Pixel offset for text sizes from the "size" preference, passed on to the adapter.
     */
    private float koef;

    public CompilationFragment() {
        // Required empty public constructor
    }

    public static CompilationFragment newInstance(int sections) {
        CompilationFragment fragment = new CompilationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, sections);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sections = getArguments().getInt(ARG_PARAM1);
        }
        koef = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Indexes outside 0 to 4 leave the title unchanged.
        switch (sections) {
            case 0:
                setTitle("Малышам");
                break;
            case 1:
                setTitle("Младшим школьникам");
                break;
            case 2:
                setTitle("Школьникам");
                break;
            case 3:
                setTitle("Для взрослых");
                break;
            case 4:
                setTitle("Весь архив");
                break;
            default:
                break;
        }
        // When isNoRotated() is true the kept root view is returned, and neither the inflate nor
        // the load below runs.
        if (isNoRotated())
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_compilation, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The database is queried on a background thread, and only the adapter is handed back to
        // the main thread, because views may be changed only there.
        new Thread(new Runnable() {
            public void run() {
                // This empty list stays in place for an unknown section index, so the adapter is
                // still created, just without rows.
                List<CompilationModel> compilationModels = new ArrayList<>();
                switch (sections) {
                    case 0:
                        compilationModels = mActivity.db.getCompilationDao().getAllFromSection("malysham");
                        break;
                    case 1:
                        compilationModels = mActivity.db.getCompilationDao().getAllFromSection("junior");
                        break;
                    case 2:
                        compilationModels = mActivity.db.getCompilationDao().getAllFromSection("shkolnikam");
                        break;
                    case 3:
                        compilationModels = mActivity.db.getCompilationDao().getAllFromSection("vzroslym");
                        break;
                    case 4:
                        compilationModels = mActivity.db.getCompilationDao().getAll();
                        break;
                    default:
                        break;
                }
                compilationsAdapter = new CompilationsAdapter(compilationModels, koef);
                compilationsAdapter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast expects each row view's tag to be an Integer that holds the
                        // compilation id; a null tag or a tag of another type throws here.
                        getBaseActivity().newFragment(AudioFragment.newInstance((int) v.getTag()), R.layout.fragment_audio, true);
                    }
                });
                // recyclerView is assigned before the thread starts, so it is set by the time this
                // posted runnable runs.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        recyclerView.setAdapter(compilationsAdapter);
                    }
                });

            }
        }).start();
        return rootView;
    }

}
