/*
 * Shows compilations as RecyclerView rows, each with a title, a "free/all" audio count and a cover
 * image that Picasso loads from a size variant picked by screen density. Every row shares one
 * click listener and carries its compilation_id as the view tag, so the listener can tell which
 * compilation was tapped. The text-size offset is a static field written by each constructor and
 * read when holders are created.
 */
package ru.synovia.gtrfaudio.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.gtrf.R;
import ru.synovia.gtrfaudio.model.CompilationModel;

public class CompilationsAdapter extends RecyclerView.Adapter<CompilationsAdapter.DateViewHolder> {

    private List<CompilationModel> dataList;
    /**
     * Static, so the adapter built last decides the pixel offset that every holder created
     * afterwards adds to its text sizes, even holders created for an adapter built earlier.
     */
    private static float coefficient;

    /**
     * Read at bind time, so it must be set before rows are bound; rows bound earlier keep whatever
     * listener was set then.
     */
    private View.OnClickListener onClickListener;

    public CompilationsAdapter(List<CompilationModel> dataList, float coefficient) {
        this.dataList = dataList;
        CompilationsAdapter.coefficient = coefficient;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_compilation, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DateViewHolder holder, int position) {
        holder.date.setText(dataList.get(position).title);
        holder.count.setText(dataList.get(position).free_audio + "/" + dataList.get(position).all_audio);
        // densityDpi is the density bucket in dots per inch, for example 480 on an xxhdpi screen,
        // not a size in dp.
        int sizeInDp = (int) holder.img.getResources().getDisplayMetrics().densityDpi;
        // Default for densities the switch does not list, for example 400 or 560 dpi, which keep
        // the 492x276 variant.
        String link = dataList.get(position).img492x276;

        // pick the image size matching the screen density
        switch (sizeInDp) {
            case 120:
                link = dataList.get(position).img164x92;
                break;
            case 160:
                link = dataList.get(position).img164x92;
                break;
            case 240:
                link = dataList.get(position).img328x184;
                break;
            case 320:
                link = dataList.get(position).img328x184;
                break;
            case 480:
                link = dataList.get(position).img492x276;
                break;
            case 640:
                link = dataList.get(position).img656x368;
                break;
        }


        // The chosen path is appended to a fixed host prefix, and Picasso loads it asynchronously
        // into the recycled ImageView.
        Picasso.get().load("http://media-host.example" + link).into(holder.img);
        holder.rootView.setTag(dataList.get(position).compilation_id);
        holder.rootView.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        private final TextView count;
        private final ImageView img;
        private final View rootView;

        DateViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.title);
            count = itemView.findViewById(R.id.count);
            // The offset is added to the layout's size in pixels, for example 14px + 3 = 17px; it
            // is done once per holder, so a recycled holder is not enlarged again.
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, date.getTextSize() + coefficient);
            count.setTextSize(TypedValue.COMPLEX_UNIT_PX, count.getTextSize() + coefficient);
            img = itemView.findViewById(R.id.img);
            rootView = itemView;
        }
    }

}
