/*
 * Asks for more data through onLoadMore when the last visible row reaches the final THRESHOLD
 * rows. It then waits until the item count changes before it can ask again. previousTotal and
 * loading carry over between scroll events and are its only state.
 */
package ir.galverex.bazarkhodro.userinterface.main;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list is scrolled near its end, and again only after the list has
 * grown (the asked page arrived).
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
{
    /**
     * With 20 items, a last visible position of 17 or more (20 − 3) triggers a load.
     */
    private static final int THRESHOLD = 3;

    private final LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(LinearLayoutManager layoutManager)
    {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        int total = layoutManager.getItemCount();
        // A drop in the count resets the state even when no load is pending. A rise counts only
        // while one is pending.
        if (total < previousTotal || (loading && total > previousTotal))
        {
            // the list was cleared (new filter) or the next page arrived
            loading = false;
            previousTotal = total;
        }
        // total > 0 stops an empty list from asking. While loading stays true, further scrolls do
        // nothing, so a reply that adds no rows leaves the listener waiting.
        if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() >= total - THRESHOLD)
        {
            loading = true;
            previousTotal = total;
            onLoadMore();
        }
    }
}
