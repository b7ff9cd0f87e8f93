/*
 * Builds the section list once, first with the bare titles, then swaps in titles carrying counts
 * that a background query returns. A tap at positions 0 to 4 opens CompilationFragment for that
 * index, and the last position opens AboutFragment. The count query sits after the early return,
 * so a back-stack return shows the counts from the first build.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.model.MyDatabase;

/**
 * The first screen: the five sections in CompilationFragment's order, each with the number of its
 * audio items, and the about screen.
 */
public class MainFragment extends BaseFragment {
    private static final String[] TITLES = {"Малышам", "Младшим школьникам", "Школьникам", "Для взрослых", "Весь архив", "О приложении"};
    // Section codes of the compilation table; "%" matches every code of the whole archive.
    private static final String[] CODES = {"malysham", "junior", "shkolnikam", "vzroslym", "%"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(getString(R.string.app_name));
        if (isNoRotated())
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        final ListView list = rootView.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, TITLES));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CODES has five entries against six titles, so position 5, "О приложении", is the
                // only one that falls to the about screen.
                if (position < CODES.length) {
                    getBaseActivity().newFragment(CompilationFragment.newInstance(position), R.layout.fragment_compilation, true);
                } else {
                    getBaseActivity().newFragment(new AboutFragment(), R.layout.fragment_about, true);
                }
            }
        });
        new RoomThreade<>(getActivity(),
                new RoomThreade.BackgroundTask<String[]>() {
                    @Override
                    public String[] doInBackground(MyDatabase db) {
                        // The clone keeps the last title unchanged, since the loop covers only the
                        // five coded sections. For example, row 0 becomes "Малышам (8)" when its
                        // count is 8.
                        String[] rows = TITLES.clone();
                        for (int i = 0; i < CODES.length; i++)
                            rows[i] = TITLES[i] + " (" + db.getCompilationDao().getCount(CODES[i]) + ")";
                        return rows;
                    }
                },
                new RoomThreade.UiTask<String[]>() {
                    @Override
                    public void runOnUIThread(String[] rows) {
                        // A fresh adapter brings in the counted rows. The click listener stays on
                        // the ListView and maps positions as before.
                        list.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, rows));
                    }
                });
        return rootView;
    }
}
