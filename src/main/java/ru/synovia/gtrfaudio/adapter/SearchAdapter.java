/*
 * Shows audio search results in a RecyclerView and routes taps on them to the player in
 * MainActivity and to the favorites tables in MyDatabase. onBindViewHolder fills each row and
 * picks its play/pause icon from the PlaybackStateCompat last passed to setState, storing that
 * choice as an integer tag on the icon that both click handlers read. Row and icon taps hand the
 * list and the tapped audio_id to the player and record the selection in shared preferences. The
 * overflow button checks whether the audio is already a favorite, then offers removal or a dialog
 * to pick or create a named favorites list. The data and ids fields carry that dialog's list names
 * and list ids between its callbacks.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.core.CustomTypefaceSpan;
import ru.synovia.gtrfaudio.core.InfinityRecycleAdapter;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.core.SimpleSpanBuilder;
import ru.synovia.gtrfaudio.model.AudioModel;
import ru.synovia.gtrfaudio.model.FavoriteListModel;
import ru.synovia.gtrfaudio.model.FavoriteModel;
import ru.synovia.gtrfaudio.model.FileModel;
import ru.synovia.gtrfaudio.model.MyDatabase;
import ru.synovia.gtrfaudio.utils.Utils;

import trikita.log.Log;

/**
 * Rows come from the inherited dataList, while player calls pass the constructor's dataLists.
 */
public class SearchAdapter extends InfinityRecycleAdapter<AudioModel> {

    /**
     * Static so that the static ViewHolder can read it; each new adapter overwrites it for all
     * holders created afterwards, so it must be set before any holder is inflated.
     */
    private static float coefficient;
    final MainActivity mActivity;

    /**
     * The list given to the player and to LoadContent when a row or its icon is tapped.
     */
    private final ArrayList<AudioModel> dataLists;

    /**
     * The coefficient is stored before the first getViewHolderItem call, because ViewHolder adds
     * it to its text sizes when it is created.
     */
    public SearchAdapter(MainActivity applicationActivity, ArrayList<AudioModel> dataLists, Reload reload, float coeff) {
        super(dataLists, reload);
        coefficient = coeff;
        this.dataLists = dataLists;
        mActivity = applicationActivity;
    }

    /**
     * The playback state rows are drawn against; null means no row counts as the current audio.
     */
    private PlaybackStateCompat mState;

    /**
     * Only stores the state; rows show it on their next bind.
     */
    public void setState(PlaybackStateCompat mState) {
        this.mState = mState;
    }

    public PlaybackStateCompat getState() {
        return mState;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolderItem(ViewGroup parent) {
        // The parent is passed only to get layout parameters; the row is attached by RecyclerView,
        // not by the inflater.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Items that are not this adapter's ViewHolder go to the inherited footer binding.
        if (holder instanceof ViewHolder) {

            final AudioModel audioModel = dataList.get(position);
            final ViewHolder viewHolder = (ViewHolder) holder;

            // The year is wrapped as " (1999)" and drawn thinner and smaller by spannebleText.
            viewHolder.title.setText(spannebleText(audioModel.title, " (" + audioModel.year + ")"));

            viewHolder.actor1.setText("Автор " + audioModel.author);


            //если есть автор текста, то пишем не исполнитель, а автор текста
            if (audioModel.text_author.length() > 0) {
                viewHolder.actor2.setText("Автор текста " + audioModel.text_author);
            } else {
                viewHolder.actor2.setText("Исполнители " + audioModel.artists);
            }

            // Splits seconds into minutes and seconds with zero padding: a duration of 125 gives
            // mins 2 and secs 5, shown as "2:05".
            int mins = audioModel.duration / 60;
            int secs = audioModel.duration - (mins * 60);

            viewHolder.duration.setText(mins + ":" + (secs < 10 ? "0" + secs : secs));

            // Integer division truncates, so any sum_size below 1024 gives 0 and is shown as "1
            // mb" rather than "0 mb"; 3000 gives 2 and shows "2 mb".
            int sizeMb = audioModel.sum_size / 1024;
            viewHolder.size.setText(sizeMb == 0 ? "1 mb" : sizeMb + " mb");

            //по клику на весь элемент строки
            viewHolder.rootView.setTag(audioModel);
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("holder.rootView.setOnClickListener");
                    // The icon tag encodes row state: 1 stopped or not current, 2 playing, 3
                    // paused. The state check below sets it on every bind.
                    if ((Integer) viewHolder.icon.getTag() == 2 || (Integer) viewHolder.icon.getTag() == 3) { //если играет или пауза

                        mActivity.playerView.showBigPlayer(); //- показать большой плеер
                    } else {
                        // When no mini player is showing, CLICK_COMP is set so that the player
                        // starts the composition itself once it opens.
                        if (!Utils.getSharedPreferences(view.getContext()).getBoolean(Utils.SHOW_MINI_PLAYER, false)) { //если плеер компиляции не показывается
                            Utils.getSharedPreferencesEditor(view.getContext()).putBoolean(Utils.CLICK_COMP, true).commit(); //запускам композицию при старте fragmentplayer
                            // Starts the list at part 0 of the tapped audio.
                            mActivity.playerView.setAudioData(dataLists, audioModel.audio_id, 0); //- установить данные на плеер
                        } else {
                            // With the mini player already up, the tapped audio becomes
                            // AUDIO_ID_CURRENT and is then compared with the audio the mini player
                            // holds.
                            Utils.getSharedPreferencesEditor(view.getContext()).putBoolean(Utils.CLICK_COMP, false).putBoolean(Utils.AUDIO_ID_PLAYER_COMP, false).putInt(Utils.AUDIO_ID_CURRENT, audioModel.audio_id).commit(); //переключить playerstat

                            // When the same audio is already loaded in the mini player,
                            // LoadContent resumes it at the saved PART_PLAYER part instead of
                            // restarting at part 0.
                            if (Utils.getSharedPreferences(view.getContext()).getInt(Utils.AUDIO_ID_PLAYER, 0) == Utils.getSharedPreferences(view.getContext()).getInt(Utils.AUDIO_ID_CURRENT, 0)) { //если плеер показывается и для того же аудио id
                                mActivity.LoadContent(dataLists, audioModel.audio_id, Utils.getSharedPreferences(view.getContext()).getInt(Utils.PART_PLAYER, 0), "play search");
                            } else {
                                mActivity.playerView.setAudioData(dataLists, audioModel.audio_id, 0); //если плеер для данного id не показывался
                            }
                        }
                        // On every path of this branch the full list and the tapped id are saved,
                        // so the player can rebuild its queue from preferences.
                        Utils.getSharedPreferencesEditor(view.getContext())
                                .putString(Utils.AUDIO_LIST_CURRENT, new Gson().toJson(dataList))
                                .putInt(Utils.AUDIO_ID_CURRENT, audioModel.audio_id).commit();
                        mActivity.playerView.showFakeBigPlayer();
                        //при клике на элемент из audiolist  в активном состоянии, если нет такого рида, то в share pref сохранить List и audio_id
                    }
                }
            });


            viewHolder.btn_menu.setTag(audioModel);
            // One shared listener serves every row; it finds its audio through the tag set on the
            // line above.
            viewHolder.btn_menu.setOnClickListener(openMenu);


            //проверяем играет ли данный audio_id
            if (mState != null && mState.getExtras() != null && mState.getExtras().getInt("audio_id") == audioModel.audio_id) {

                //если воспроизводит, то ставим кнопку паузы и тэг 2
                //  и onClick продолжает слушать
                if (mState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // A row counts as current only when the state's extras carry an "audio_id"
                    // equal to this row's; every other row falls to the else branch.
                    viewHolder.icon.setImageResource(R.drawable.ic_pause_mini);
                    viewHolder.icon.setTag(2);
                }

                //если пауза, то ставим кнопку плей и тэг 3
                //  и onClick продолжает слушать
                if (mState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    viewHolder.icon.setImageResource(R.drawable.ic_play_mini);
                    viewHolder.icon.setTag(3);
                }

                //если stop или другое состояние (connecting, buffering), то ставим кнопку плей и тэг 1
                if (mState.getState() != PlaybackStateCompat.STATE_PLAYING && mState.getState() != PlaybackStateCompat.STATE_PAUSED) {
                    // Any state other than playing or paused, such as buffering or stopped, is
                    // drawn as stopped with tag 1, so a tap starts playback from scratch.
                    viewHolder.icon.setImageResource(R.drawable.ic_play_mini);
                    viewHolder.icon.setTag(1);
                }

                if (mState.getState() == PlaybackStateCompat.STATE_NONE) {
                }

            } else { //если этот audio_id не играет, то ставим кнопку плей и тэг 1
                // Resetting both image and tag here matters because holders are recycled and may
                // still show another row's pause icon.
                viewHolder.icon.setImageResource(R.drawable.ic_play_mini);
                viewHolder.icon.setTag(1);
            }

            // The icon's tag works as a three-state switch: each case acts on the player and then
            // moves the tag to the state the player should now be in.
            viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Audio without files cannot be played, so the tap only shows a "not
                    // available" toast.
                    if (audioModel.files == null || audioModel.files.size() == 0) {
                        android.widget.Toast toast = android.widget.Toast
                                .makeText(mActivity.getBaseContext(), "Запись недоступна", android.widget.Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    // Bind always sets a tag, so this return covers only a view that has not been
                    // bound yet.
                    if (view.getTag() == null) {
                        return;
                    }
                    int tag = (int) view.getTag();
                    switch (tag) {
                        case 1: { // если остановка, то нажатие на play
                            // From the stopped state, playback starts at part 0 with the whole
                            // list, and the mini player is shown.
                            mActivity.setFilePlay(dataLists, audioModel.audio_id, 0, "play search"); //установить данные на плеер
                            mActivity.playerView.showMiniPlayer(); //показать малый плеер
                            // Records that the mini player is showing and which audio, part and
                            // list it holds; the row click handler above reads these keys back.
                            Utils.getSharedPreferencesEditor(view.getContext()).putBoolean(Utils.SHOW_MINI_PLAYER, true).putInt(Utils.AUDIO_ID_PLAYER, audioModel.audio_id)
                                    .putInt(Utils.PART_PLAYER, 0).putString(Utils.AUDIO_LIST_PLAYER, new Gson().toJson(dataList)).commit(); //показать плеер
                            viewHolder.icon.setImageResource(R.drawable.ic_pause_mini);
                            viewHolder.icon.setTag(2); //ставим тэг в состояние play и нажатие паузы
                            break;
                        }
                        case 2: { //-если воcпроизведение, то нажатие паузы
                            // AUDIO_ID_PLAYER_COMP is set before pausing; the row click handler
                            // clears it again.
                            Utils.getSharedPreferencesEditor(view.getContext()).putBoolean(Utils.AUDIO_ID_PLAYER_COMP, true).commit(); //переключить playerstat
                            mActivity.tooglePlayPause(); //тороглить плеер

                            viewHolder.icon.setImageResource(R.drawable.ic_play_mini);
                            viewHolder.icon.setTag(3); //ставим тэг в состояние паузы и нажатие play
                            break;
                        }
                        case 3: { //если пауза, то нажатие на play
                            // Resuming from pause only toggles the player; the audio and part stay
                            // as they were.
                            mActivity.tooglePlayPause(); //тороглить плеер

                            viewHolder.icon.setImageResource(R.drawable.ic_pause_mini);
                            viewHolder.icon.setTag(2); //ставим тэг в состояние play и нажатие паузы
                            break;
                        }
                    }
                }
            });
        } else {
            // Footer rows are bound by the base class, which needs the same position.
            onBindFooterViewHolder(holder, position);
        }
    }


    /**
     * Builds the title line: the title first, then the year part in Roboto-Thin at 0.9 of the
     * title size.
     */
    private SpannableStringBuilder spannebleText(String title, String year) {

        SimpleSpanBuilder ssb = new SimpleSpanBuilder();

        ssb.appendWithSpace(title);

        // The font is loaded from assets again on every call, so once per bound row.
        Typeface tf = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Thin.ttf");

        // The empty string is the family name given to CustomTypefaceSpan; the typeface itself
        // comes from tf.
        ssb.append(year,
                new CustomTypefaceSpan("", tf), new RelativeSizeSpan(0.9f));

        return ssb.build();
    }

    /*
     * Класс для отображения виджетов внутри элемента списка
     *
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /* Виджеты */
        TextView title;
        private final TextView actor1;
        private final TextView actor2;
        private final TextView size;
        private final TextView duration;
        private final ImageView icon;
        private final View rootView;
        private final View btn_menu;

        /**
         * Looks up each widget once so binding doesn't search the view tree for every row.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);


            this.title = itemView.findViewById(R.id.title);
            this.actor1 = itemView.findViewById(R.id.actor1);
            this.actor2 = itemView.findViewById(R.id.actor2);
            this.size = itemView.findViewById(R.id.size);
            this.duration = itemView.findViewById(R.id.duration);
            this.icon = itemView.findViewById(R.id.icon);
            this.btn_menu = itemView.findViewById(R.id.btn_menu);

            // getTextSize returns pixels, so the coefficient is added in pixels too: a 42 px title
            // with coefficient 6 becomes 48 px.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() + coefficient);
            actor1.setTextSize(TypedValue.COMPLEX_UNIT_PX, actor1.getTextSize() + coefficient);
            actor2.setTextSize(TypedValue.COMPLEX_UNIT_PX, actor2.getTextSize() + coefficient);
            duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, duration.getTextSize() + coefficient);
            size.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.getTextSize() + coefficient);

            // rootView is the whole row, so a tap anywhere outside the icon and menu button opens
            // the player.
            rootView = itemView;
        }
    }


    /**
     * Delegates to the base class; item ids are not stable across data changes.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }


    /**
     * Checks for files first, then asks the database whether this audio_id is a favorite before
     * building the menu, so the menu offers the right action.
     */
    View.OnClickListener openMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The AudioModel comes from the button's tag, set when the row was bound.
            ArrayList<FileModel> files = ((AudioModel) v.getTag()).files;
            if (files == null || files.size() == 0) {
                android.widget.Toast toast = android.widget.Toast
                        .makeText(mActivity.getBaseContext(), "Запись недоступна", android.widget.Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // A RoomThreade pairs a lookup against MyDatabase with a UI callback typed to that
            // lookup's result; here the favorite record, or null, reaches createMenu.
            new RoomThreade<>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
                @Override
                public FavoriteModel doInBackground(MyDatabase db) {
                    AudioModel b = (AudioModel) v.getTag();
                    return db.getFavoriteDao().check(b.audio_id);

                }
            }, new RoomThreade.UiTask<FavoriteModel>() {
                @Override
                public void runOnUIThread(FavoriteModel FavoriteModel) {
                    createMenu(FavoriteModel, v);
                }
            });

        }
    };

    /**
     * Offers exactly one item: id 1 "add to favorites" when no record was found, or id 2 "remove
     * from favorites" when one exists.
     */
    private void createMenu(FavoriteModel FavoriteModel, View v) {
        PopupMenu popup = new PopupMenu(mActivity, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() { //обработчик нажатий на itempopUpMenu
            public boolean onMenuItemClick(MenuItem item) {
                // Menu ids here match the ids created below, and id 2 also lands in setFavorite's
                // delete branch.
                switch (item.getItemId()) {
                    case 1: {
                        setAdd(item.getItemId(), v);
                        break;
                    }
                    case 2: {
                        // Removal needs no list id, so 0 is passed.
                        setFavorite(0, item.getItemId(), v);
                        break;
                    }
                }
                // Returning false tells PopupMenu the click was not consumed, which lets the menu
                // close normally.
                return false;
            }
        });
        //при первом открытии проверить и поставить активность
        if (FavoriteModel == null) { //если избранного нет, то поставить значение add
            popup.getMenu().add(1, 1, 1, "Добавить в избранное");
        } else { //если избранное есть
            popup.getMenu().add(1, 2, 1, "Удалить из избранного");
        }
        popup.show();
    }

    /**
     * List names for the spinner in setAdd; null until the first list query returns.
     */
    String[] data;
    /**
     * List ids matching data by index; at least one slot long so the empty case can store a
     * default of 1.
     */
    private long[] ids;

    /**
     * id selects the action: 1 inserts a favorite in list ids_item_spinner, and any other value
     * deletes all favorite rows for the audio.
     */
    final void setFavorite(long ids_item_spinner, int id, View v) {
        // The adapter redraws right away, before the database change below has run.
        notifyDataSetChanged();
        new RoomThreade<>(mActivity, new RoomThreade.BackgroundTask<FavoriteModel>() {
            @Override
            public FavoriteModel doInBackground(MyDatabase db) {
                // The AudioModel is read from the view tag, so v must be the menu button that
                // opened the menu.
                switch (id) {
                    case 1: {
                        FavoriteModel FavoriteModel = new FavoriteModel();
                        FavoriteModel.ids = ids_item_spinner;
                        FavoriteModel.audio_id = ((AudioModel) v.getTag()).audio_id;
                        FavoriteModel.compilation_id = ((AudioModel) v.getTag()).compilation_id;

                        db.getFavoriteDao().insertAll(FavoriteModel);
                        return FavoriteModel;
                    }
                    // The delete goes through the activity's db field, not the db passed in, and
                    // returns null because nothing is inserted.
                    default: {
                        AudioModel b = (AudioModel) v.getTag();
                        mActivity.db.getFavoriteDao().deleteRow(b.audio_id);
                        return null;
                    }
                }
            }
        }, new RoomThreade.UiTask<FavoriteModel>() {
            @Override
            public void runOnUIThread(FavoriteModel FavoriteModel) {

            }
        });
    }

    /**
     * Opens a dialog to pick the favorites list the audio is added to; id is the menu item id and
     * is passed on to setFavorite.
     */
    private void setAdd(int id, View v) {

        // Single-element arrays let the anonymous listeners below change the chosen name and id;
        // default list id is 1.
        final String[] name_item_spinner = {""};
        final long[] ids_item_spinner = {1};

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
        LayoutInflater inflater = mActivity.getLayoutInflater();
        int dialogLayout = R.layout.dialog_list_selection;
        View dialogView = inflater.inflate(dialogLayout, null);
        dialogBuilder.setView(dialogView);
        final TextView save_item_list = dialogView.findViewById(R.id.save_item_list);
        final TextView cancel_dialog_save = dialogView.findViewById(R.id.cancel_dialog_save);
        final TextView add_list = dialogView.findViewById(R.id.add_list);
        final Spinner spinner_list = dialogView.findViewById(R.id.spinner_list);


        // The dialog is created now but filled later, once the list query returns.
        AlertDialog show = dialogBuilder.create();
        new RoomThreade<>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
            @Override
            public List<FavoriteListModel> doInBackground(MyDatabase db) {
                return db.getFavoriteListDao().getAll();
            }
        }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
            @Override
            public void runOnUIThread(List<FavoriteListModel> list) {

                // data and ids are replaced on each call, so they always reflect the most recent
                // query.
                data = new String[list.size()];
                // With no lists, data is empty but ids still gets one slot, so ids[0] can hold the
                // default id below.
                if (list.size() == 0) {
                    ids = new long[1];
                } else {
                    ids = new long[list.size()];
                }
                for (int i = 0; i < list.size(); i++) {
                    data[i] = list.get(i).name;
                    ids[i] = list.get(i).ids;
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mActivity.getApplicationContext(), R.layout.item_spinner, data);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner_list.setAdapter(dataAdapter);
                spinner_list.setDropDownVerticalOffset(100);

                // The first list is preselected so Save works without the user touching the
                // spinner.
                if (list.size() != 0) {
                    int spinnerPosition = dataAdapter.getPosition(data[0]);
                    name_item_spinner[0] = data[0];
                    ids_item_spinner[0] = ids[0];


                } else {
                    // With no lists, the default list id stays 1.
                    name_item_spinner[0] = "";
                    ids_item_spinner[0] = 1;
                    ids[0] = 1;

                }
                // Selecting with animation true makes the spinner show position 0 at once; the
                // listener is attached only after this.
                spinner_list.setSelection(0, true);

                // Each pick copies the name and id at the same index, which relies on data and ids
                // sharing an order.
                spinner_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        name_item_spinner[0] = data[i];
                        ids_item_spinner[0] = ids[i];

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            }
        });


        // Opens a second dialog to name a new list and closes the selection dialog while it is
        // open.
        add_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
                LayoutInflater inflater = mActivity.getLayoutInflater();
                int dialogLayout = R.layout.dialog_add_new_list;
                View dialogView = inflater.inflate(dialogLayout, null);
                dialogBuilder.setView(dialogView);
                final TextView add_list = dialogView.findViewById(R.id.add_list);
                final TextView cancel_dialog = dialogView.findViewById(R.id.cancel_dialog);
                final EditText edit_pass = dialogView.findViewById(R.id.name);
                dialogBuilder.setCancelable(false);
                final TextView text_length = dialogView.findViewById(R.id.text_length);
                edit_pass.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Counts characters against 50; the counter only displays the count and
                        // does not cap the text.
                        text_length.setText(edit_pass.getText().length() + " / 50");
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                AlertDialog show2 = dialogBuilder.create();
                // Forces the keyboard open for the name field; the cancel handlers below hide it
                // again.
                show2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                show2.show();
                // Cancel hides the selection dialog; the cancel button of this dialog shows it
                // again.
                show.cancel();


                add_list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A one-element array so the UI callback can set the flag.
                        boolean[] flag_exist = {false};
                        new RoomThreade<>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                            @Override
                            public List<FavoriteListModel> doInBackground(MyDatabase db) {
                                return db.getFavoriteListDao().getAll();
                            }
                        }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
                            @Override
                            public void runOnUIThread(List<FavoriteListModel> list) {


                                // Names are compared exactly with equals, so lists differing only
                                // in case or spacing count as different.
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).name.equals(String.valueOf(edit_pass.getText()))) {
                                        flag_exist[0] = true;
                                        break;
                                    }
                                }
                                // An empty name shows "enter a name", and a duplicate shows "a
                                // list with this name already exists"; only a new, non-empty name
                                // is inserted.
                                if (!String.valueOf(edit_pass.getText()).equals("")) {
                                    if (!flag_exist[0]) {

                                        // Three steps in order: insert the list, reload all lists,
                                        // then add the audio to the new list by the id the reload
                                        // found.
                                        new RoomThreade<>(mActivity,
                                                new RoomThreade.BackgroundTask<FavoriteListModel>() {
                                                    @Override
                                                    public FavoriteListModel doInBackground(MyDatabase db) {
                                                        FavoriteListModel FavoriteListModel = new FavoriteListModel();
                                                        FavoriteListModel.name = String.valueOf(edit_pass.getText());
                                                        db.getFavoriteListDao().insertAll(FavoriteListModel);
                                                        return FavoriteListModel;
                                                    }
                                                }, new RoomThreade.UiTask<FavoriteListModel>() {
                                                    @Override
                                                    public void runOnUIThread(FavoriteListModel FavoriteListModel) {

                                                        // Lists are reloaded because the new list's id is
                                                        // only known once it has been inserted.
                                                        new RoomThreade<>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                                                            @Override
                                                            public List<FavoriteListModel> doInBackground(MyDatabase db) {
                                                                return db.getFavoriteListDao().getAll();
                                                            }
                                                        }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
                                                            @Override
                                                            public void runOnUIThread(List<FavoriteListModel> list) {

                                                                data = new String[list.size()];
                                                                // temp_id stays 0 if no name matches; with
                                                                // duplicates the last match wins.
                                                                long temp_id = 0;
                                                                for (int i = 0; i < list.size(); i++) {
                                                                    data[i] = list.get(i).name;
                                                                    if (list.get(i).name.equals(String.valueOf(edit_pass.getText()))) {
                                                                        temp_id = list.get(i).ids;
                                                                    }
                                                                }
                                                                // The spinner's current position is kept, so
                                                                // rebuilding the adapter does not move the
                                                                // selection.
                                                                int position = 0;

                                                                if (spinner_list.getCount() > 0) {
                                                                    position = spinner_list.getSelectedItemPosition();
                                                                }
                                                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mActivity.getApplicationContext(), R.layout.item_spinner, data);
                                                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                                spinner_list.setAdapter(dataAdapter);
                                                                spinner_list.setSelection(position);
                                                                dataAdapter.notifyDataSetChanged();

                                                                // The audio goes straight into the new list, so the
                                                                // selection dialog is not shown again.
                                                                setFavorite(temp_id, id, v);
                                                                android.widget.Toast toast = android.widget.Toast
                                                                        .makeText(v.getContext(), "Успешно сохранено", android.widget.Toast.LENGTH_SHORT);
                                                                toast.show();
                                                            }
                                                        });
                                                    }
                                                });

                                        // The name dialog closes right after the insert is
                                        // started, without waiting for it.
                                        show2.cancel();
                                        show2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                                    } else {
                                        android.widget.Toast toast = android.widget.Toast
                                                .makeText(view.getContext(), "Список с таким именем уже существует", android.widget.Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                } else {
                                    android.widget.Toast toast = android.widget.Toast
                                            .makeText(view.getContext(), "Введите название", android.widget.Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        });
                    }
                });

                // Cancelling the name dialog hides the keyboard and brings back the selection
                // dialog.
                cancel_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        show2.cancel();
                        show2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        show.show();
                    }
                });

            }
        });
        // Called after create(), so it changes the builder only and not the dialog already made
        // from it.
        dialogBuilder.setCancelable(false);
        show.show();

        save_item_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap before the list query has returned does nothing, because data is still
                // null.
                if (data == null) return;
                // With no lists, nothing is saved and the user is asked to add at least one list.
                if (data.length != 0) {
                    // Uses the id of the list selected in the spinner, or 1 when the spinner was
                    // never changed.
                    setFavorite(ids_item_spinner[0], id, v);
                    show.cancel();
                    android.widget.Toast toast = android.widget.Toast
                            .makeText(v.getContext(), "Успешно сохранено", android.widget.Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    android.widget.Toast toast = android.widget.Toast
                            .makeText(v.getContext(), "Добавьте хотя бы 1 список", android.widget.Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Closing the selection dialog discards the choice without writing anything.
        cancel_dialog_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show.cancel();
            }
        });
    }
}
