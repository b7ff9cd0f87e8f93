package ru.synovia.gtrfaudio.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import ru.gtrf.R;

/**
 * Base of every screen: keeps the built view across back-stack returns, and gives the activity,
 * its database and its toolbar to the subclasses.
 */
public class BaseFragment extends Fragment {
    /**
     * Kept past onDestroyView, so a fragment coming back from the back stack reuses its view.
     * Subclasses build it only while it is null.
     */
    public View rootView;
    public BaseActivity mActivity;
    public Toolbar toolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set before onCreate, which the subclasses use to read preferences and the database.
        mActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looked up on every call, as the toolbar belongs to the activity and not to this
        // fragment's view.
        toolbar = mActivity.findViewById(R.id.toolbar);
        return rootView;
    }

    /**
     * True when this instance has already built its view, which onCreateView then returns as is.
     */
    public boolean isNoRotated() {
        return rootView != null;
    }

    public BaseActivity getBaseActivity() {
        return mActivity;
    }

    /**
     * Only valid once onAttach has set mActivity, and the activity has a support action bar.
     */
    public void setTitle(String title) {
        mActivity.getSupportActionBar().setTitle(title);
    }

    public void setSubtitle(String subtitle) {
        mActivity.getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * Playback states reach the visible screen through here; screens with a play icon override it.
     */
    public void setState(PlaybackStateCompat state) {
    }
}
