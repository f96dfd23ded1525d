package com.calvotro.shortstories.Utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list reaches its end. It then waits until the item count grows
 * before it can fire again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // RecyclerView.LayoutManager
    private final RecyclerView.LayoutManager layoutManager;

    // The total number of items in the dataset after the last load
    private int previousTotal = 0;

    // True if we are still waiting for the last set of data to load.
    private boolean isLoading = true;


    protected EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        super.onScrolled(rv, dx, dy);

        int visibleItemCount = rv.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

        // isLoading starts true with previousTotal 0, so the first growth, for example from 0 to
        // 10 items, only arms the listener.
        if (isLoading) {
            if (totalItemCount > previousTotal) {
                isLoading = false;
                previousTotal = totalItemCount;
            }
        }

        // Example: totalItemCount 10, firstVisibleItem 6 and 4 children give 6 + 4 = 10, so it
        // fires. If a load adds nothing, isLoading stays true and it never fires again.
        if (!isLoading && (visibleItemCount + firstVisibleItem) == totalItemCount) {
            isLoading = true;
            onLoadMore();
        }
    }

    /**
     * Method for loading more items
     * */
    public abstract void onLoadMore();
}
