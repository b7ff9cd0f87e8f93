/*
 * Lists the parts of one audio item as tappable rows with title and formatted duration,
 * highlighting the part saved in shared preferences. Tapping a row stores that part index in
 * preferences and asks MainActivity to play it. In fake-player mode the queue and audio id come
 * back from preferences; otherwise the adapter's own list is used. setState lets playback updates
 * redraw the rows when the part changes for this adapter's audio item.
 */
package ru.synovia.gtrfaudio.adapter;

import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.utils.Utils;

public class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so ItemViewHolder can read it; every PlayerAdapter shares the value from the latest
     * constructor call.
     */
    private static float coefficient;
    private final ArrayList<AudioModel> audioList;
    private final MainActivity mActivity;
    private AudioModel audioModel;
    private boolean isfakeplayer;
    /**
     * Last part index seen by setState for this audio item; starts at 0.
     */
    private int mPart;

    public PlayerAdapter(MainActivity activity, AudioModel audioModel, ArrayList<AudioModel> audioList, float coefficient, boolean isfakeplayer) {
        this.mActivity = activity;
        this.audioModel = audioModel;
        this.audioList = audioList;
        this.coefficient = coefficient;
        this.isfakeplayer = isfakeplayer;
    }

    public AudioModel getAudioModel(){
        return audioModel;
    }

    /**
     * Ignores states for other audio ids and redraws only when the part differs, so repeated
     * states for the same part cause no refresh.
     */
    public void setState(PlaybackStateCompat state) {
            if(state.getExtras().getInt("audio_id") == audioModel.audio_id){
                if(state.getExtras().getInt("part") != mPart){
                    mPart = state.getExtras().getInt("part");
                    notifyDataSetChanged();
                }
            }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_player_item, parent, false);

                return new ItemViewHolder(view);
        }

        // Not reached, since getItemViewType returns 1 for every position.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int x) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            itemViewHolder.title.setText(audioModel.files.get(x).title);
            itemViewHolder.time.setText(Utils.secToStringTime(audioModel.files.get(x).duration));

            itemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // commit writes synchronously, so the part index is in preferences before
                    // playback starts and before the rows read PART_PLAYER on their next bind.
                    Utils.getSharedPreferencesEditor(mActivity.getBaseContext())
                            .putInt(Utils.PART_CURRENT, x)
                            .putInt(Utils.PART_PLAYER, x)
                            .putBoolean(Utils.CLICK_PLAYER_ADAPTER, true)
                            .commit();

                    if(isfakeplayer){
                        Type type = new TypeToken<ArrayList<AudioModel>>(){}.getType();
                        // Rebuilds the current queue from JSON saved under AUDIO_LIST_CURRENT;
                        // Gson returns null for the empty default string, and the audio id falls
                        // back to 0 when none is stored.
                        ArrayList<AudioModel> audioList = new Gson().fromJson(Utils.getSharedPreferences(mActivity.getBaseContext()).getString(Utils.AUDIO_LIST_CURRENT, ""), type);
                        mActivity.setFilePlay(audioList, Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.AUDIO_ID_CURRENT, 0), x, "play audiolist");
                        mActivity.playerView.showBigPlayer();
                    }else{
                        mActivity.setFilePlay(audioList, audioModel.audio_id, x, "play default");
                    }
                }
            });


            if(isfakeplayer){
                itemViewHolder.title.setTextColor(ContextCompat.getColor(mActivity, R.color.colorItemPartBlack));
                itemViewHolder.time.setTextColor(ContextCompat.getColor(mActivity, R.color.colorItemPartBlack));
            }else{


                // Reset to black first because a recycled holder may still carry the blue of an
                // earlier highlighted row.
                itemViewHolder.title.setTextColor(ContextCompat.getColor(mActivity, R.color.colorItemPartBlack));
                itemViewHolder.time.setTextColor(ContextCompat.getColor(mActivity, R.color.colorItemPartBlack));

                // Highlights by the saved PART_PLAYER index, not mPart; for example after tapping
                // row 2, only the row bound at position 2 turns blue.
                if(Utils.getSharedPreferences(mActivity.getBaseContext()).getInt(Utils.PART_PLAYER, 0) == x) {
                    itemViewHolder.title.setTextColor(ContextCompat.getColor(mActivity, R.color.colorItemPartBlue));
                    itemViewHolder.time.setTextColor(ContextCompat.getColor(mActivity, R.color.colorItemPartBlue));
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return audioModel.files.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView title, time;
        private final View rootView;

        ItemViewHolder(View v) {
            super(v);
            this.title = v.findViewById(R.id.title);
            this.time = v.findViewById(R.id.time);

            // Scaling happens once per holder, at creation, so rebinding a recycled holder does
            // not add the coefficient again.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() + coefficient);
            time.setTextSize(TypedValue.COMPLEX_UNIT_PX, time.getTextSize() + coefficient);

            this.rootView = v;
        }
    }
}
