/*
 * Keeps a caller-supplied list of items followed by one footer row, and switches the footer
 * between three looks: a progress bar after showLoading, an error text with a retry button after
 * showError, and neither after addPage. Each of these calls sets both flags and redraws the whole
 * list. The subclass supplies item holders through getViewHolderItem and binds rows itself,
 * handing the footer position to onBindFooterViewHolder. Retry taps go back to the owner through
 * Reload.
 */
package ru.synovia.gtrfaudio.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.gtrf.R;

/**
 * A list that grows a page at a time. Its last row is a footer: a progress while a page loads,
 * or the failure with a retry that asks reload for the page again. The footer row is always
 * counted, so a scroll listener sees the count grow only when a page arrives.
 */
public abstract class InfinityRecycleAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * The caller's own list, not a copy, so rows appended by addPage land in the list the owner
     * passed in.
     */
    protected ArrayList<T> dataList;
    private final Reload reload;
    private boolean loading;
    private String error;

    public interface Reload {
        void reload();
    }

    public InfinityRecycleAdapter(ArrayList<T> dataList, Reload reload) {
        this.dataList = dataList;
        this.reload = reload;
    }

    public abstract RecyclerView.ViewHolder getViewHolderItem(ViewGroup parent);

    public void showLoading() {
        loading = true;
        error = null;
        notifyDataSetChanged();
    }

    public void showError(String message) {
        loading = false;
        error = message;
        notifyDataSetChanged();
    }

    public void addPage(List<T> page) {
        loading = false;
        error = null;
        dataList.addAll(page);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One more than the items. With 10 items the count is 11 and position 10 is the footer; an
        // empty list still has its footer, at position 0.
        return dataList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < dataList.size() ? TYPE_ITEM : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            return getViewHolderItem(parent);
        }
        return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, parent, false));
    }

    /**
     * This class binds no rows itself, so a subclass's onBindViewHolder has to pass the footer
     * position here. Visibility is set from the flags on every bind, so a rebound footer drops a
     * stale progress or error, and with error null, setText clears the old message.
     */
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        FooterViewHolder footer = (FooterViewHolder) holder;
        footer.progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        footer.error.setVisibility(error != null ? View.VISIBLE : View.GONE);
        footer.retry.setVisibility(error != null ? View.VISIBLE : View.GONE);
        footer.error.setText(error);
        footer.retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload.reload();
            }
        });
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        final View progress;
        final TextView error;
        final View retry;

        FooterViewHolder(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.footer_progress);
            error = itemView.findViewById(R.id.footer_error);
            retry = itemView.findViewById(R.id.footer_retry);
        }
    }
}
