/*
 * Shows an audio item's long description, rendered from HTML, with the item's title in the action
 * bar. Both strings travel in the arguments set by newInstance, so they are still there when the
 * fragment is recreated.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.core.BaseFragment;

/**
 * The whole description of an audio item, opened by the player's "read more".
 */
public class FullDescFragment extends BaseFragment {
    private static final String ARG_DESC = "desc";
    private static final String ARG_TITLE = "title";

    public static FullDescFragment newInstance(String desc, String title) {
        FullDescFragment fragment = new FullDescFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DESC, desc);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Set before the early return, so coming back through the back stack puts this screen's
        // title over the previous screen's.
        setTitle(getArguments().getString(ARG_TITLE));
        if (isNoRotated())
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_full_desc, container, false);
        ((TextView) rootView.findViewById(R.id.text)).setText(Html.fromHtml(getArguments().getString(ARG_DESC)));
        return rootView;
    }
}
