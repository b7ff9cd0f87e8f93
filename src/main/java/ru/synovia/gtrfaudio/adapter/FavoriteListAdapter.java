/*
 * Shows saved favourite playlists in a RecyclerView, opening a list's contents on row tap and
 * offering rename and delete from a popup menu on each row. Database work runs through
 * RoomThreade, which takes a background task given the database and a UI task given its result, so
 * the DAO call runs first and the view update follows. Deleting removes the row from the in-memory
 * list and hands a fresh query to the owning fragment. Renaming replaces the whole list with a
 * fresh query. The list_name field carries the name of the list whose menu was last opened into
 * the rename step.
 */
package ru.synovia.gtrfaudio.adapter;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.MainActivity;
import ru.synovia.gtrfaudio.core.RoomThreade;
import ru.synovia.gtrfaudio.fragment.FavoriteFragment;
import ru.synovia.gtrfaudio.fragment.FavoriteListFragment;
import ru.synovia.gtrfaudio.model.FavoriteListModel;
import ru.synovia.gtrfaudio.model.MyDatabase;

import trikita.log.Log;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.DateViewHolder> {
    /**
     * Static, so every FavoriteListAdapter shares the coefficient from the latest constructor
     * call; each bind adds it in pixels to the row text size.
     */
    private static float coefficient;
    /**
     * Must be an ArrayList at construction because the constructor casts it; setLikesList swaps it
     * for a fresh query result.
     */
    private ArrayList<FavoriteListModel> dataList;
    private final MainActivity mActivity;
    private final FavoriteListFragment mFragment;
    /**
     * Base text size in pixels, read from the inflated layout in each holder constructor before
     * any scaling is applied.
     */
    private float size = 0;

    public FavoriteListAdapter(final MainActivity mActivity, final FavoriteListFragment mFragment, List<FavoriteListModel> dataList, final float coefficient) {
        this.mActivity = mActivity;
        this.mFragment = mFragment;
        // Passing any other List type makes this cast throw ClassCastException.
        this.dataList = (ArrayList<FavoriteListModel>) dataList;
        this.coefficient = coefficient;
    }

    @Override
    public FavoriteListAdapter.DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);

        return new FavoriteListAdapter.DateViewHolder(view);
    }


    public class DateViewHolder extends RecyclerView.ViewHolder {
        private final TextView playlist_name;
        private final View open_menu;
        private final View rootView;

        DateViewHolder(View v) {
            super(v);
            this.playlist_name = v.findViewById(R.id.playlist_name);
            this.open_menu = v.findViewById(R.id.open_menu);
            // Read here, while the text still has its layout size, so binding adds the coefficient
            // to an unscaled value; for example a 42px layout size with coefficient 6 gives 48px
            // rows.
            size = playlist_name.getTextSize();
            rootView = v;
        }
    }

    @Override
    public void onBindViewHolder(FavoriteListAdapter.DateViewHolder holder, final int position) {
        // Setting an absolute size from the stored base keeps recycled rows from growing on each
        // rebind, since it never starts from the view's current size.
        holder.playlist_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + coefficient);
        final FavoriteListModel favoritelistModel = dataList.get(position);
        holder.playlist_name.setText(dataList.get(position).name);
        // The model is stored as the view tag as well as captured, so later callbacks can read the
        // row's model from the clicked view.
        holder.rootView.setTag(favoritelistModel);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the list's contents, passing its name and ids to the new fragment.
                mActivity.newFragment(FavoriteFragment.newInstance(favoritelistModel.name, favoritelistModel.ids), R.layout.fragment_favorite, true);
            }
        });

        holder.open_menu.setTag(favoritelistModel);
        holder.open_menu.setOnClickListener(new View.OnClickListener(){
            public void onClick(final View v){
                // Remembered for setUpdateName, which uses it as the current name when renaming.
                list_name = dataList.get(position).name;
                // Re-reads the list by name before showing the menu; the result only supplies the
                // name prefilled in the rename dialog, while deletion reads the view's tag
                // instead.
                new RoomThreade<FavoriteListModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteListModel>() {
                    public FavoriteListModel doInBackground(MyDatabase db) {
                        FavoriteListModel favoritelistModel = (FavoriteListModel) v.getTag();
                        return db.getFavoriteListDao().check(favoritelistModel.name);
                    }
                }, new RoomThreade.UiTask<FavoriteListModel>() {
                    @Override
                    public void runOnUIThread(FavoriteListModel favorite) {
                        createMenu(favorite, v);
                    }
                });
            }
        });
    }

    /**
     * Written when a row's menu button is tapped and read as the old name in the rename update, so
     * it names whichever row opened the menu last.
     */
    private String list_name = "";
    public void setOnClickListener(View.OnClickListener listener) {
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    /**
     * Builds a two-item popup anchored on the menu button; item id 1 renames and id 2 deletes,
     * each dismissing the menu first.
     */
    private void createMenu(final FavoriteListModel favoritelistModel, final View v) {
        final PopupMenu menu = new PopupMenu(mActivity, v);

        menu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener(){
                    public boolean onMenuItemClick(MenuItem item){

                        switch (item.getItemId()) {
                            case 1:
                                menu.dismiss();
                                setUpdateName(item.getItemId(), v, favoritelistModel.name);
                                break;
                            case 2:
                                menu.dismiss();
                                setList(item.getItemId(), v);
                                break;
                        }
                        // Returns false for every item, including ids other than 1 and 2.
                        return false;
                    }
                }
        );
        menu.getMenu().add(1, 1, 1, "Переименовать");
        menu.getMenu().add(1, 2, 1, "Удалить");
        menu.show();
    }

    /**
     * The background task removes the list row by name and its favourite entries by ids. The UI
     * task then drops the same model object from dataList and refreshes. The tag is the very
     * element stored in dataList, so remove finds it.
     */
    private void setList(final int itemId, final View v){
        Log.d("item.getItemId()", itemId);

        new RoomThreade<FavoriteListModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteListModel>() {
            public FavoriteListModel doInBackground(MyDatabase db) {
                FavoriteListModel favorite = (FavoriteListModel) v.getTag();
                mActivity.db.getFavoriteListDao().deleteRow(favorite.name);
                mActivity.db.getFavoriteDao().deleteAllList(favorite.ids);
                Log.d("count1", getItemCount());
                return favorite;
            }
        }, new RoomThreade.UiTask<FavoriteListModel>() {
            @Override
            public void runOnUIThread(FavoriteListModel favorite) {
                // The in-memory list is changed here on the UI thread, with the notify below.
                dataList.remove((FavoriteListModel) v.getTag());

                // A fresh read of all lists goes to the fragment's setVisible, separately from the
                // adapter's own copy.
                new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                    public List<FavoriteListModel> doInBackground(MyDatabase db) {
                        return db.getFavoriteListDao().getAll();
                    }
                }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
                    @Override
                    public void runOnUIThread(List<FavoriteListModel> favorite) {
                        mFragment.setVisible(favorite);
                    }
                });

                // Redraws the rows from the already edited dataList.
                notifyDataSetChanged();
                Log.d("count2", getItemCount());
            }
        });
    }

    /**
     * Shows a non-cancelable rename dialog prefilled with name, its cursor at the end and a live
     * character count shown against 50. The name parameter only seeds the text field; the update
     * itself keys on list_name.
     */
    private void setUpdateName(final int itemId, final View v, final String name){
        Log.d("item.getItemId()", itemId);
        final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        LayoutInflater inflater = mActivity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_update_name, null);
        builder.setView(dialogView);
        final TextView add_list = dialogView.findViewById(R.id.add_list);
        final TextView cancel_dialog = dialogView.findViewById(R.id.cancel_dialog);
        final EditText name_edittext = (EditText)  dialogView.findViewById(R.id.name);
        name_edittext.setText(name);
        name_edittext.setSelection(name_edittext.getText().length());
        builder.setCancelable(false);

        final TextView text_length =  (TextView)  dialogView.findViewById(R.id.text_length);
        // The counter only displays the length; nothing in this method limits input to 50.
        text_length.setText(name_edittext.getText().length() + " / 50");
        name_edittext.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                text_length.setText(name_edittext.getText().length() + " / 50");
            }
        });

        final AlertDialog alert = builder.create();
        // Keeps the soft keyboard open while the dialog is up; both buttons switch it to hidden
        // when closing.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alert.show();
        add_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A one-element array lets the anonymous UI task set the flag, since captured
                // locals must be effectively final.
                final boolean [] flag = {false};

                new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                    public List<FavoriteListModel> doInBackground(MyDatabase db) {
                        return db.getFavoriteListDao().getAll();
                    }
                }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
                    @Override
                    public void runOnUIThread(List<FavoriteListModel> favoritelistModel) {

                        // Exact, case-sensitive match against every stored name. For example,
                        // submitting the unchanged name "Road" counts as a duplicate and shows the
                        // exists toast, while "road" passes.
                        for(int i =0; i < favoritelistModel.size(); i++){
                            if(favoritelistModel.get(i).name.equals(String.valueOf(name_edittext.getText()))){
                                flag[0] = true;
                                break;
                            }
                        }

                        // Only an empty string is rejected; a name made of spaces passes this
                        // check.
                        if(!String.valueOf(name_edittext.getText()).equals("")){
                            if(!flag[0]){
                                new RoomThreade<FavoriteListModel>(mActivity, new RoomThreade.BackgroundTask<FavoriteListModel>() {
                                    public FavoriteListModel doInBackground(MyDatabase db) {
                                        // Renames by the old name held in list_name rather than by
                                        // id.
                                        db.getFavoriteListDao().updateNameOfGroup(list_name, String.valueOf(name_edittext.getText()));
                                        Log.d("count1", getItemCount());
                                        return null;
                                    }
                                }, new RoomThreade.UiTask<FavoriteListModel>() {
                                    @Override
                                    public void runOnUIThread(FavoriteListModel favorite) {
                                        notifyDataSetChanged();
                                        Log.d("count2", getItemCount());
                                    }
                                });

                                // The dialog closes as soon as the update is launched, without
                                // waiting for it to finish.
                                alert.cancel();
                                // Reloads all lists and replaces dataList through setLikesList, so
                                // the adapter shows the stored names rather than patching one row.
                                new RoomThreade<List<FavoriteListModel>>(mActivity, new RoomThreade.BackgroundTask<List<FavoriteListModel>>() {
                                    public List<FavoriteListModel> doInBackground(MyDatabase db) {
                                        return db.getFavoriteListDao().getAll();
                                    }
                                }, new RoomThreade.UiTask<List<FavoriteListModel>>() {
                                    @Override
                                    public void runOnUIThread(List<FavoriteListModel> favoritelistModel) {
                                        setLikesList((ArrayList<FavoriteListModel>) favoritelistModel);
                                    }
                                });
                                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                }else{
                                Toast.makeText(v.getContext(), "Список с таким именем уже существует", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(v.getContext(), "Введите название", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        cancel_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                alert.cancel();
            }
        });
    }

    /**
     * Replaces the backing list reference outright and redraws every row.
     */
    public void setLikesList(ArrayList<FavoriteListModel> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

}
