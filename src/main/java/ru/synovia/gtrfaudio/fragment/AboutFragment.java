/*
 * Builds the about screen: it sets the title and returns the kept root view when isNoRotated() is
 * true, otherwise inflates the layout and enlarges both text views by the "size" preference.
 */
package ru.synovia.gtrfaudio.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.core.BaseFragment;
import ru.synovia.gtrfaudio.utils.Utils;

public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("О приложении");
        // When isNoRotated() is true the view built earlier is returned, so the text size offset
        // below is not added a second time.
        if (isNoRotated())
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // The stored "size" value is a pixel offset that defaults to 0; adding it to the current
        // size in px means 0 keeps the layout size and, for example, 6 turns 40px text into 46px.
        float posity = Utils.getSharedPreferences(mActivity.getApplicationContext()).getInt("size", 0);
        ((TextView) rootView.findViewById(R.id.text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) rootView.findViewById(R.id.text)).getTextSize() + posity);
        ((TextView) rootView.findViewById(R.id.version_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) rootView.findViewById(R.id.version_name)).getTextSize() + posity);
        ((TextView) rootView.findViewById(R.id.version_name)).setText("Версия 1.3.10");
        return rootView;
    }
}
