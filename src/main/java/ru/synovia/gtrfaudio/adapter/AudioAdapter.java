/*
 * Binds a list of AudioModel entries into RecyclerView rows, and starts, pauses or opens playback
 * through MainActivity and its playerView. Each row shows the title with the year, an author line,
 * the duration as m:ss, a size label and a play/pause icon that reflects the last
 * PlaybackStateCompat passed to setState. Row and icon taps hand the whole list and the chosen
 * audio_id to the activity, and they record the player's and the current item's ids in shared
 * preferences. The overflow button checks the favorites table on a background thread through
 * RoomThreade. It then offers to remove the audio from favorites or to add it to a favorite list,
 * and that list can be picked in a dialog or created there. The data and ids fields carry the
 * loaded favorite lists between that dialog's callbacks.
 */
package ru.synovia.gtrfaudio.adapter;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.FavoriteListModel;
import ru.synovia.gtrfaudio.model.FavoriteModel;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

/**
 * The adapter keeps the list it is given and the last playback state. setState only stores the
 * state, so rows show it the next time they are bound.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.DateViewHolder> {

    /**
     * The activity serves playback control, the player view, assets, the layout inflater, the
     * database used by RoomThreade and the database used for deletes.
     */
    final MainActivity mActivity;
    private final ArrayList<AudioModel> dataList;
    /**
     * This field is static, so it is shared by every instance and each constructor overwrites it.
     * DateViewHolder is a static nested class, so it reads this value when each holder is created.
     */
    private static float coefficient;
    /**
     * One listener serves every row. It reads the AudioModel from the clicked view's tag, so
     * onBindViewHolder sets the btn_menu tag before it assigns this listener.
     */
    View.OnClickListener openMenu;
    private PlaybackStateCompat mState;
    /**
     * Holds the favorite list names shown in the spinner. It stays null until the dialog's first
     * load finishes, and the save button checks for that.
     */
    String[] data;
    /**
     * Holds the list ids at the same positions as data. When no lists exist, it holds a single
     * slot set to 1.
     */
    private long[] ids;



    /**
     * The List is cast to ArrayList, so the caller must pass an ArrayList or a ClassCastException
     * is thrown. The same list object is kept and is also serialized into preferences on taps.
     */
    public AudioAdapter(MainActivity mActivity, List<AudioModel> dataList, float coefficient) {
        this.openMenu = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The favorites lookup runs off the UI thread. A null result means this audio_id
                // is not a favorite yet, and createMenu then runs on the UI thread with that
                // result.
                new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
                    @Override
                    public FavoriteModel doInBackground(MyDatabase db) {
                        AudioModel audioModel = (AudioModel) v.getTag();
                        return db.getFavoriteDao().check(audioModel.audio_id);
                    }
                }, new RoomThreade.UiTask<FavoriteModel>() {
                    @Override
                    public void runOnUIThread(FavoriteModel mFavorite) {
                        createMenu(mFavorite, v);
                    }
                });
            }
        };

        this.mActivity = mActivity;
        this.dataList = (ArrayList<AudioModel>) dataList;
        AudioAdapter.coefficient = coefficient;
    }

    public void setState(PlaybackStateCompat state) {
        mState = state;
    }

    public PlaybackStateCompat getState() {
        return mState;
    }

    @Override
    public AudioAdapter.DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio, parent, false);
        return new DateViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final AudioAdapter.DateViewHolder holder, int position) {

        final AudioModel audioModel = dataList.get(position);
        // spannebleText draws the year part, e.g. " (1975)", in a thin font at 0.9 of the title
        // size.
        holder.title.setText(spannebleText(audioModel.title, " (" + audioModel.year + ")"));
        holder.actor1.setText("Автор: " + audioModel.author);

        // An empty text_author selects the artists line instead. Calling length() on a null
        // text_author would throw, so this field must be non-null.
        if (audioModel.text_author.length() > 0) {
            holder.actor2.setText("Автор текста: " + audioModel.text_author);
        } else {
            holder.actor2.setText("Исполнители: " + audioModel.artists);
        }

        // Duration is split into whole minutes and the remaining seconds, with the seconds padded
        // to two digits; e.g. 125 gives min 2 and sec 5, shown as "2:05".
        int secondsAll = audioModel.duration;
        int min = secondsAll / 60;
        int sec = secondsAll - (min * 60);
        String seconds = "";

        if (sec < 10) {
            seconds = "0" + sec;
        } else {
            seconds = String.valueOf(sec);
        }

        holder.duration.setText(min + ":" + seconds);

        // Integer division truncates; e.g. 3000 gives 2, and any sum_size below 1024 gives 0,
        // which is shown as "1 mb" rather than "0 mb".
        int sizeInt = audioModel.sum_size / 1024;

        if (sizeInt == 0) {
            holder.size.setText("1 mb");
        } else {
            holder.size.setText(sizeInt + " mb");
        }

        holder.rootView.setTag(audioModel);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("holder.rootView.setOnClickListener");
                // An icon tag of 2 (playing) or 3 (paused) marks this row as the track in the
                // player, so a row tap just opens the big player. The cast is valid because every
                // bind sets an int tag on the icon.
                if ((int) (holder.icon.getTag()) == 2 || (int) (holder.icon.getTag()) == 3) {
                    mActivity.playerView.showBigPlayer();
                } else {

                    // SHOW_MINI_PLAYER becomes true only in the icon's case 1. Until then, the row
                    // tap loads the list from part 0 and sets CLICK_COMP.
                    if (!Utils.getSharedPreferences(v.getContext()).getBoolean(Utils.SHOW_MINI_PLAYER, false)) {
                        Utils.getSharedPreferencesEditor(v.getContext())
                                .putBoolean(Utils.CLICK_COMP, true)
                                .putInt(Utils.PART_CURRENT, 0)
                                .commit();
                        mActivity.playerView.setAudioData(dataList, audioModel.audio_id, 0);
                    } else {
                        // AUDIO_ID_CURRENT is written here and read back at the next step, so
                        // audio_id_compilation always equals this row's audio_id. The comparison
                        // therefore checks whether the player's track is this row.
                        Utils.getSharedPreferencesEditor(v.getContext())
                                .putBoolean(Utils.CLICK_COMP, false)
                                .putBoolean(Utils.AUDIO_ID_PLAYER_COMP, false)
                                .putInt(Utils.AUDIO_ID_CURRENT, audioModel.audio_id)
                                .putInt(Utils.PART_CURRENT, 0)
                                .commit();

                        int audio_id_player = Utils.getSharedPreferences(v.getContext()).getInt(Utils.AUDIO_ID_PLAYER, 0);
                        int audio_id_compilation = Utils.getSharedPreferences(v.getContext()).getInt(Utils.AUDIO_ID_CURRENT, 0);

                        if (audio_id_player == audio_id_compilation) {
                            // For the same track, LoadContent continues from the stored
                            // PART_PLAYER. For a different track, the data is set from part 0.
                            mActivity.LoadContent(dataList, audioModel.audio_id, Utils.getSharedPreferences(v.getContext()).getInt(Utils.PART_PLAYER, 0), "play audiolist");
                        } else {
                            mActivity.playerView.setAudioData(dataList, audioModel.audio_id, 0);
                        }

                    }

                    // Both branches end by saving the whole list as JSON along with the chosen id,
                    // and then they show the fake big player.
                    Utils.getSharedPreferencesEditor(v.getContext())
                            .putString(Utils.AUDIO_LIST_CURRENT, new Gson().toJson(dataList))
                            .putInt(Utils.AUDIO_ID_CURRENT, audioModel.audio_id)
                            .commit();

                    mActivity.playerView.showFakeBigPlayer();
                }


            }
        });

        holder.btn_menu.setTag(audioModel);
        holder.btn_menu.setOnClickListener(openMenu);

        // Only the row whose audio_id matches the state's "audio_id" extra gets a state-based
        // icon. Every other row is reset to play with tag 1, and this reset is needed because
        // holders are recycled with their old icon and tag.
        if (mState != null && mState.getExtras() != null && mState.getExtras().getInt("audio_id") == audioModel.audio_id) {


            // Any state other than playing or paused (stopped, connecting, buffering) shows play
            // with tag 1.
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
            holder.icon.setImageResource(R.drawable.ic_play_mini);
            holder.icon.setTag(1);
        }

        // The icon tag drives the action on tap: 1 starts playback from this row, 2 pauses and 3
        // resumes. A null tag is ignored.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getTag() == null) {
                    return;
                }

                switch ((int) v.getTag()) {
                    case 1:
                        // Playback starts on the whole list at this audio_id, part 0. The player
                        // prefs saved here make later row taps take the mini-player branch.
                        mActivity.setFilePlay(dataList, audioModel.audio_id, 0, "play audiolist");
                        mActivity.playerView.showMiniPlayer();
                        Utils.getSharedPreferencesEditor(v.getContext())
                                .putBoolean(Utils.SHOW_MINI_PLAYER, true)
                                .putInt(Utils.AUDIO_ID_PLAYER, audioModel.audio_id)
                                .putInt(Utils.PART_PLAYER, 0)
                                .putString(Utils.AUDIO_LIST_PLAYER, new Gson().toJson(dataList))
                                .commit();

                        holder.icon.setImageResource(R.drawable.ic_pause_mini);
                        holder.icon.setTag(2);

                        break;
                    case 2:
                        // AUDIO_ID_PLAYER_COMP is set before pausing. A row tap in the mini-player
                        // branch resets it to false.
                        Utils.getSharedPreferencesEditor(v.getContext())
                                .putBoolean(Utils.AUDIO_ID_PLAYER_COMP, true)
                                .commit();

                        mActivity.tooglePlayPause();
                        // The icon and tag are switched right away without waiting for a new
                        // state. The next setState followed by a rebind overwrites them.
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
     * The title is appended followed by a space, and then the year is appended with a custom
     * typeface span and a 0.9 relative size span. The typeface is loaded from assets on every
     * call, which means once per bind.
     */
    private SpannableStringBuilder spannebleText(String title, String year) {

        SimpleSpanBuilder ssb = new SimpleSpanBuilder();
        ssb.appendWithSpace(title);

        Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Thin.ttf");
        CustomTypefaceSpan roboFontSpan = new CustomTypefaceSpan("", font);
        ssb.append(
                year,
                roboFontSpan,
                new RelativeSizeSpan(0.9f)
        );

        return ssb.build();
    }


    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Menu item id 1 means add and id 2 means remove. A null model offers only the add item, and a
     * non-null model offers only the remove item. The click listener returns false after handling
     * either item.
     */
    private void createMenu(FavoriteModel model, final View v) {
        //создаем обьект меню для конкретной View-карточки
        PopupMenu popup = new PopupMenu(mActivity, v);
        //устанавливаем слушатель нажатия на элементы
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case 1:
                        setAdd(item.getItemId(), v);
                        break;
                    case 2:
                        // The list id -1 is passed through, but setFavorite's delete branch only
                        // uses the audio_id from v's tag.
                        setFavorite(-1, item.getItemId(), v);
                        break;
                }
                return false;
            }
        });

        //добавляем пункты меню
        // group ID, item ID, order ID, title
        if (model == null) {
            popup.getMenu().add(1, 1, 1, "Добавить в избранное");
        } else {
            popup.getMenu().add(1, 2, 1, "Удалить из избранного");

        }

        //отображаем меню
        popup.show();


    }

    /**
     * Single-element arrays let the anonymous listeners change the chosen list name and id. Until
     * the lists load, the name is empty and the id is 1. The id parameter is the menu item id,
     * which is passed on to setFavorite.
     */
    private void setAdd(final int id, final View v) {

        final String[] name_item_spinner = {""};
        final long[] ids_item_spinner = {1};
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_list_selection, null);

        builder.setView(view);

        TextView save_item_list = view.findViewById(R.id.save_item_list);
        TextView cancel = view.findViewById(R.id.cancel_dialog_save);
        TextView add_list = view.findViewById(R.id.add_list);

        Spinner spinner_list = view.findViewById(R.id.spinner_list);


        // alert1 is created before the async load and is shown at the end of this method, possibly
        // before the load finishes. Until the load finishes, data may still be null, and the save
        // button returns early in that case.
        final AlertDialog alert1 = builder.create();

        new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
            @Override
            public List<FavoriteListModel> doInBackground(final MyDatabase db) {
                List<FavoriteListModel> ft = db.getFavoriteListDao().getAll();

                return ft;

            }
        }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
            @Override
            public void runOnUIThread(List<FavoriteListModel> favoriteLists) {

                data = new String[favoriteLists.size()];

                // With no lists, ids still gets one slot so that ids[0] = 1 below stays in range,
                // while data stays empty.
                if (favoriteLists.size() == 0) {
                    ids = new long[1];
                } else {
                    ids = new long[favoriteLists.size()];
                }


                for (int i = 0; i < favoriteLists.size(); i++) {

                    data[i] = favoriteLists.get(i).name;
                    ids[i] = favoriteLists.get(i).ids;
                }


                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.item_spinner, data);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_list.setAdapter(adapter);
                spinner_list.setDropDownVerticalOffset(100);
                // The first list is preselected, so saving without touching the spinner adds the
                // audio to list 0.
                if (favoriteLists.size() != 0) {
                    adapter.getPosition(data[0]);
                    name_item_spinner[0] = data[0];
                    ids_item_spinner[0] = ids[0];
                } else {
                    name_item_spinner[0] = "";
                    ids_item_spinner[0] = 1;
                    ids[0] = 1;
                }


                spinner_list.setSelection(0, true);
                //устанавливаем обработчик нажатия
                spinner_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // The position indexes data and ids together because both arrays were filled
                    // by the same loop.
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                        name_item_spinner[0] = data[position];
                        ids_item_spinner[0] = ids[position];

                    }

                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

            }
        });


        // Adding a new list opens a second dialog and cancels the selection dialog. The Cancel
        // button in the second dialog reopens alert1.
        add_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_add_new_list, null);
                builder.setView(dialogView);
                TextView save_new_list = dialogView.findViewById(R.id.add_list);
                TextView cancel = dialogView.findViewById(R.id.cancel_dialog);
                final EditText edit_pass = dialogView.findViewById(R.id.name);
                builder.setCancelable(false);
                final TextView text_length = dialogView.findViewById(R.id.text_length);

                edit_pass.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // The counter only displays the current length over 50; nothing here
                        // limits the input.
                        text_length.setText(edit_pass.getText().length() + " / 50");

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                final AlertDialog dialog = builder.create();
                // The keyboard is forced visible while the name dialog is open, and both close
                // paths switch it to always hidden.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
                alert1.cancel();

                save_new_list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The lists are reloaded to check for a duplicate name. The comparison
                        // uses equals, so it is exact and case-sensitive.
                        new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                            @Override
                            public List<FavoriteListModel> doInBackground(final MyDatabase db) {
                                List<FavoriteListModel> ft = db.getFavoriteListDao().getAll();

                                return ft;

                            }
                        }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
                            @Override
                            public void runOnUIThread(List<FavoriteListModel> favoriteLists) {


                                final boolean[] flag_exists = {false};

                                for (int i = 0; i < favoriteLists.size(); i++) {
                                    if (favoriteLists.get(i).name.equals(String.valueOf(edit_pass.getText()))) {
                                        flag_exists[0] = true;
                                        break;
                                    }
                                }


                                // An empty name or a duplicate name only shows a toast and leaves
                                // the name dialog open.
                                if (!String.valueOf(edit_pass.getText()).equals("")) {

                                    if (!flag_exists[0]) {


                                        // The insert result is not used. Instead, the next
                                        // callback re-reads all lists and finds the new list's id
                                        // by matching its name.
                                        new RoomThreade<FavoriteListModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteListModel>() {
                                            @Override
                                            public FavoriteListModel doInBackground(final MyDatabase db) {


                                                FavoriteListModel model = new FavoriteListModel();
                                                model.name = String.valueOf(edit_pass.getText());
                                                db.getFavoriteListDao().insertAll(model);

                                                return model;

                                            }
                                        }, new RoomThreade.UiTask<FavoriteListModel>() {
                                            @Override
                                            public void runOnUIThread(final FavoriteListModel mList) {

                                                new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                                                    @Override
                                                    public List<FavoriteListModel> doInBackground(final MyDatabase db) {
                                                        List<FavoriteListModel> ft = db.getFavoriteListDao().getAll();

                                                        return ft;

                                                    }
                                                }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
                                                    @Override
                                                    public void runOnUIThread(List<FavoriteListModel> favoriteLists) {

                                                        // создаем список из массива
                                                        data = new String[favoriteLists.size()];

                                                        // listId stays 0 if no list name matches the entered
                                                        // text.
                                                        long listId = 0;


                                                        for (int i = 0; i < favoriteLists.size(); i++) {

                                                            data[i] = favoriteLists.get(i).name;

                                                            if (favoriteLists.get(i).name.equals(String.valueOf(edit_pass.getText()))) {
                                                                listId = favoriteLists.get(i).ids;
                                                            }

                                                        }


                                                        // The spinner's current position is kept across the
                                                        // adapter swap, and it stays 0 when the spinner was
                                                        // empty.
                                                        int sel = 0;
                                                        if (spinner_list.getCount() > 0)
                                                            sel = spinner_list.getSelectedItemPosition();
                                                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.item_spinner, data);
                                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                        spinner_list.setAdapter(adapter);
                                                        spinner_list.setSelection(sel);
                                                        // уведомляем, что данные изменились
                                                        adapter.notifyDataSetChanged();

                                                        // id is the menu item id that was passed into
                                                        // setAdd, so the audio is added to the newly found
                                                        // list.
                                                        setFavorite(listId, id, v);

                                                        Toast.makeText(v.getContext(), "Успешно сохранено", Toast.LENGTH_SHORT).show();

                                                    }
                                                });


                                            }
                                        });


                                        // The name dialog closes as soon as the insert is queued,
                                        // before any of the chained database callbacks run.
                                        dialog.cancel();
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                    } else {
                                        Toast.makeText(view.getContext(), "Список с таким именем уже существует", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(view.getContext(), "Введите название", Toast.LENGTH_SHORT).show();
                                }


                            }
                        });
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.cancel();
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        alert1.show();
                    }
                });


            }
        });

        builder.setCancelable(false);

        alert1.show();

        // A null data means the lists have not loaded yet, so the tap is ignored. An empty data
        // means no lists exist, so a toast asks the user to add one. Otherwise, the audio is added
        // to the list id that the spinner last selected.
        save_item_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data == null) return;
                if (data.length != 0) {
                    setFavorite(ids_item_spinner[0], id, v);
                    alert1.cancel();
                    Toast.makeText(v.getContext(), "Успешно сохранено", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(v.getContext(), "Добавьте хотя бы 1 список", Toast.LENGTH_SHORT).show();
                }


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert1.cancel();
            }
        });


    }


    /**
     * notifyDataSetChanged runs first on the UI thread, before the database work. With id 1, a
     * FavoriteModel is built from the list id plus the audio_id and compilation_id of v's
     * AudioModel tag, and it is inserted. With any other id, the rows for that audio_id are
     * deleted. v must carry an AudioModel tag, as btn_menu does. The UI callback does nothing.
     */
    final void setFavorite(final long ids_item_spinner, final int id, final View v) {
        notifyDataSetChanged();
        new RoomThreade<FavoriteModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
            @Override
            public FavoriteModel doInBackground(final MyDatabase db) {

                if (id == 1) {
                    FavoriteModel model = new FavoriteModel();
                    model.ids = ids_item_spinner;
                    AudioModel audioModel = (AudioModel) v.getTag();
                    int audio_id = audioModel.audio_id;
                    model.audio_id = ((AudioModel) v.getTag()).audio_id;
                    model.compilation_id = ((AudioModel) v.getTag()).compilation_id;
                    db.getFavoriteDao().insertAll(model);
                    return model;

                } else {
                    AudioModel audioModel = (AudioModel) v.getTag();
                    mActivity.db.getFavoriteDao().deleteRow(audioModel.audio_id);

                    return null;
                }


            }
        }, new RoomThreade.UiTask<FavoriteModel>() {
            @Override
            public void runOnUIThread(FavoriteModel audioModel) {
            }
        });

    }

    /**
     * Views are looked up once per holder. Because holders are reused, the coefficient is added to
     * each text size only once, when the holder is created, and not on every bind.
     */
    public static class DateViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        private final View btn_menu;
        private final View rootView;
        private final TextView actor1;
        private final TextView actor2;
        private final ImageView icon;
        private final TextView duration;
        private final TextView size;


        DateViewHolder(final View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.title);
            this.actor1 = itemView.findViewById(R.id.actor1);
            this.actor2 = itemView.findViewById(R.id.actor2);
            this.size = itemView.findViewById(R.id.size);
            this.duration = itemView.findViewById(R.id.duration);
            this.icon = itemView.findViewById(R.id.icon);
            this.btn_menu = itemView.findViewById(R.id.btn_menu);
            // Sizes are read in pixels and coefficient is added, so a 42px title with coefficient
            // 6 becomes 48px.
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() + coefficient);
            this.actor1.setTextSize(TypedValue.COMPLEX_UNIT_PX, actor1.getTextSize() + coefficient);
            this.actor2.setTextSize(TypedValue.COMPLEX_UNIT_PX, actor2.getTextSize() + coefficient);
            this.duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, duration.getTextSize() + coefficient);
            this.size.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.getTextSize() + coefficient);
            // rootView is the whole row and serves as the tap target for opening or loading the
            // player.
            rootView = itemView;


        }
    }

}
