/*
 * Shows favorite audio tracks with title and year, author, a lyricist or performers line, duration
 * and size, and a play icon that follows the playback state passed in through setState. Tapping a
 * row loads or expands the player, and tapping the icon starts, pauses or resumes playback through
 * MainActivity; both write the player's track, part and list to shared preferences. The menu
 * button looks up the favorite row on a background thread through RoomThreade, then offers
 * removal, which deletes the row off the UI thread and then drops the item from the list and
 * refreshes it on the UI thread.
 */
package ru.synovia.gtrfaudio.adapter;

import android.graphics.Typeface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.core.CustomTypefaceSpan;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.core.SimpleSpanBuilder;
import ru.synovia.gtrfaudio.fragment.FavoriteFragment;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.FavoriteModel;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.DateViewHolder> {

    /**
     * This is the caller's own list object, so removing an item here also changes it for the
     * caller.
     */
    private final ArrayList<AudioModel> dataList;
    private final MainActivity mActivity;
    private static float coefficient;
    /**
     * Only stored here; a new state shows in the icons once the caller rebinds the rows.
     */
    private PlaybackStateCompat mState;
    private final FavoriteFragment mFragment;

    public FavoriteAdapter(MainActivity activity, FavoriteFragment fragment, List<AudioModel> list, float coefficient) {
        this.mActivity = activity;
        // The cast throws ClassCastException for any List that is not an ArrayList.
        this.dataList = (ArrayList<AudioModel>) list;
        this.mFragment = fragment;
        FavoriteAdapter.coefficient = coefficient;
    }

    public void setState(PlaybackStateCompat state) {
        this.mState = state;
    }

    public PlaybackStateCompat getState() {
        return mState;
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DateViewHolder holder, int position) {
        Log.d("position", position);
        AudioModel mInfo = dataList.get(position);
        // spannebleText appends the year in parentheses in a thinner font at 90% size.
        holder.title.setText(spannebleText(mInfo.title, " (" + mInfo.year + ")"));
        holder.actor1.setText("Автор " + mInfo.author);

        // text_author must not be null; when it is non-empty the lyricist line is shown, otherwise
        // the performers.
        if (mInfo.text_author.length() > 0)
            holder.actor2.setText("Автор текста " + mInfo.text_author);
        else
            holder.actor2.setText("Исполнители " + mInfo.artists);


        // Duration is split into minutes and seconds, for example 125 gives d = 2, s = 5 and the
        // text "2:05".
        int d = mInfo.duration / 60;
        int s = mInfo.duration - d * 60;
        holder.duration.setText(d + ":" + (s < 10 ? "0" + s : s));

        // Integer division rounds down, for example 3500 gives 3 and "3 mb"; any value under 1024
        // gives 0 and is shown as "1 mb".
        int sizeMb = mInfo.sum_size / 1024;
        holder.size.setText(sizeMb == 0 ? "1 mb" : sizeMb + " mb");
        holder.rootView.setTag(mInfo);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("holder.rootView.setOnClickListener");

                final int audio_id = mInfo.audio_id;
                // icon tag: 1 - idle, 2 - playing, 3 - paused
                if ((int) holder.icon.getTag() == 2 || (int) holder.icon.getTag() == 3) {

                    mActivity.playerView.showBigPlayer();

                } else {
                    // Without the SHOW_MINI_PLAYER flag, CLICK_COMP is set and the player is
                    // loaded with this list at part 0.
                    if (!Utils.getSharedPreferences(v.getContext()).getBoolean(Utils.SHOW_MINI_PLAYER, false)) {


                        Utils.getSharedPreferencesEditor(v.getContext())
                                .putBoolean(Utils.CLICK_COMP, true)
                                .commit();
                        mActivity.playerView.setAudioData(dataList, audio_id, 0);

                    } else {


                        Utils.getSharedPreferencesEditor(v.getContext())
                                .putBoolean(Utils.CLICK_COMP, false)
                                .putBoolean(Utils.AUDIO_ID_PLAYER_COMP, false)
                                .putInt(Utils.AUDIO_ID_CURRENT, audio_id)
                                .putInt(Utils.PART_CURRENT, 0)
                                .commit();

                        // When the saved player track equals the one just stored as current,
                        // LoadContent gets the saved PART_PLAYER part instead of 0.
                        if (Utils.getSharedPreferences(v.getContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == Utils.getSharedPreferences(v.getContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)) {
                            mActivity.LoadContent(dataList, audio_id, Utils.getSharedPreferences(v.getContext()).getInt(Utils.PART_PLAYER, 0), "play audiolist");
                        } else {
                            mActivity.playerView.setAudioData(dataList, audio_id, 0);
                        }

                    }


                    // Both branches end here, and AUDIO_ID_CURRENT is written again because the
                    // first branch did not store it.
                    Utils.getSharedPreferencesEditor(v.getContext())
                            .putString(Utils.AUDIO_LIST_CURRENT, new Gson().toJson(dataList))
                            .putInt(Utils.AUDIO_ID_CURRENT, audio_id)
                            .commit();
                    mActivity.playerView.showFakeBigPlayer();

                }
            }
        });


        holder.btn_menu.setTag(mInfo);
        // The tag holds the model, so openMenu and setFavorite can get back its audio_id and the
        // list element itself.
        holder.btn_menu.setOnClickListener(openMenu);


        // The playback extras carry audio_id, and only the matching row shows a live state. Any
        // state other than PLAYING or PAUSED shows play with tag 1.
        if (mState != null && mState.getExtras() != null && mState.getExtras().getInt("audio_id") == mInfo.audio_id) {
            if (mState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                holder.icon.setImageResource(R.drawable.ic_pause_mini);
                holder.icon.setTag(2);

            }

            if (mState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                holder.icon.setImageResource(R.drawable.ic_play_mini);
                holder.icon.setTag(3);

            }

            if (mState.getState() != PlaybackStateCompat.STATE_PLAYING && mState.getState() != PlaybackStateCompat.STATE_PAUSED) {
                Log.d("STATE_STOPPED");
                holder.icon.setImageResource(R.drawable.ic_play_mini);
                holder.icon.setTag(1);
            }
        } else {
            // Recycled holders may carry another row's tag, so every row that does not match the
            // state, or is bound before any state arrives, is reset to play with tag 1.
            holder.icon.setImageResource(R.drawable.ic_play_mini);
            holder.icon.setTag(1);
        }

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null)
                    return;
                int flag = (int) v.getTag();

                switch (flag) {
                    // Starts this track at part 0, shows the mini player and records it as the
                    // player's track and list, so a later row tap on the same track goes the
                    // LoadContent way.
                    case 1:
                        mActivity.setFilePlay(dataList, mInfo.audio_id, 0, "play audiolist");
                        mActivity.playerView.showMiniPlayer();
                        Utils.getSharedPreferencesEditor(v.getContext())
                                .putBoolean(Utils.SHOW_MINI_PLAYER, true)
                                .putInt(Utils.AUDIO_ID_PLAYER, mInfo.audio_id)
                                .putInt(Utils.PART_PLAYER, 0)
                                .putString(Utils.AUDIO_LIST_PLAYER, new Gson().toJson(dataList))
                                .commit();

                        // The icon changes right away instead of waiting for a new state from
                        // setState.
                        holder.icon.setImageResource(R.drawable.ic_pause_mini);
                        holder.icon.setTag(2);


                        break;
                    case 2:
                        // Pausing sets AUDIO_ID_PLAYER_COMP to true before toggling, while
                        // resuming (case 3) toggles without writing preferences.
                        Utils.getSharedPreferencesEditor(v.getContext()).putBoolean(Utils.AUDIO_ID_PLAYER_COMP, true).commit();
                        mActivity.tooglePlayPause();
                        holder.icon.setImageResource(R.drawable.ic_play_mini);
                        holder.icon.setTag(3);
                        break;
                    case 3:
                        mActivity.tooglePlayPause();
                        holder.icon.setImageResource(R.drawable.ic_pause_mini);
                        holder.icon.setTag(2);

                        break;
                }
            }
        });
    }

    /**
     * Builds the title followed by the year, and the Roboto-Thin typeface is created from assets
     * on each call, that is, on each bind.
     */
    private SpannableStringBuilder spannebleText(String title, String year) {

        SimpleSpanBuilder ssb = new SimpleSpanBuilder();
        ssb.appendWithSpace(title);
        Typeface pictogram = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Thin.ttf");
        ssb.append(year, new CustomTypefaceSpan("", pictogram), new RelativeSizeSpan(0.9f));
        return ssb.build();
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        private final TextView actor1;
        private final TextView actor2;
        private final TextView size;
        private final TextView duration;
        private final ImageView icon;
        private final View rootView;
        private final View btn_menu;

        DateViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            actor1 = itemView.findViewById(R.id.actor1);
            actor2 = itemView.findViewById(R.id.actor2);
            size = itemView.findViewById(R.id.size);
            duration = itemView.findViewById(R.id.duration);
            icon = itemView.findViewById(R.id.icon);
            btn_menu = itemView.findViewById(R.id.btn_menu);
            rootView = itemView;
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() + coefficient);
            actor1.setTextSize(TypedValue.COMPLEX_UNIT_PX, actor1.getTextSize() + coefficient);
            actor2.setTextSize(TypedValue.COMPLEX_UNIT_PX, actor2.getTextSize() + coefficient);
            duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, duration.getTextSize() + coefficient);
            size.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.getTextSize() + coefficient);
        }
    }

    /**
     * Works in two steps: the favorite lookup runs off the UI thread, then createMenu builds the
     * menu on the UI thread with its result.
     */
    View.OnClickListener openMenu =
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
                        @Override
                        public FavoriteModel doInBackground(MyDatabase db) {
                            AudioModel model = (AudioModel) v.getTag();
                            return db.getFavoriteDao().check(model.audio_id);
                        }
                    }, new RoomThreade.UiTask<FavoriteModel>() {

                        @Override
                        public void runOnUIThread(FavoriteModel data) {
                            createMenu(data, v);
                        }
                    });

                }
            };

    private void createMenu(final FavoriteModel data, final View v) {
        PopupMenu menu = new PopupMenu(mActivity, v);
        // Only the item with id 2 leads to removal; the menu closes before the removal starts.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 2) {
                    menu.dismiss();
                    setFavorite(item.getItemId(), v);
                }
                return false;
            }
        });

        // The arguments are group 1, item id 2 and order 1, and the id is what the click listener
        // matches.
        menu.getMenu().add(1, 2, 1, "Удалить из избранного");
        menu.show();
    }

    private void setFavorite(int itemId, final View v) {
        Log.d("item.getItemId()", itemId);
        // The background step returns null, and the UI step runs after the delete, so the list
        // changes only once the database row is gone.
        new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
            @Override
            public FavoriteModel doInBackground(MyDatabase db) {
                AudioModel model = (AudioModel) v.getTag();
                // The delete goes through mActivity.db rather than the db passed in. dataList is
                // changed on the UI thread, together with the notify.
                mActivity.db.getFavoriteDao().deleteRow(model.audio_id);
                Log.d("count1", getItemCount());
                return null;
            }
        }, new RoomThreade.UiTask<FavoriteModel>() {

            @Override
            public void runOnUIThread(FavoriteModel data) {
                // The tag is the element itself from dataList, so this removes that exact item.
                dataList.remove((AudioModel) v.getTag());
                mFragment.setVisible();
                // A full refresh rebinds every row, which also applies the current playback state
                // to the icons again.
                notifyDataSetChanged();
                Log.d("count2", getItemCount());

            }
        });
    }

}
