package ru.synovia.gtrfaudio.core;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * loading starts true, so the caller is expected to load page 1. onLoadMore is first called with
 * 2, after that batch arrives.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current page of data you have loaded
    private int current_page = 1;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    /**
     * If the manager is not linear or grid, firstVisibleItem keeps its last value.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;

    private RecyclerView.LayoutManager mlayoutManager;

    public EndlessRecyclerOnScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.mlayoutManager = layoutManager;
    }


    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mlayoutManager.getItemCount();

        if (mlayoutManager instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) mlayoutManager).findFirstVisibleItemPosition();
        } else if (mlayoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) mlayoutManager).findFirstVisibleItemPosition();
        }

        //если общее количество элементов уменьшилось или стало 0
        if (totalItemCount <= previousTotal) {
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                // Once the list is emptied, the next batch counts as a finished load.
                loading = true;
            }
        }

        //предыдущая загрузка завершилась, если количество элементов выросло
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            // The page advances only when the item count grows.
            current_page++;
        }

        //грузим, если (почти) достигли конца списка
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            onLoadMore(current_page);
            loading = true;
        }
    }

    //Вызываем когда дошли до конца списка
    public abstract void onLoadMore(int current_page);
}
