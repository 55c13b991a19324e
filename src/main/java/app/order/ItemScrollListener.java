/*
 * Reacts to the order list settling after a scroll. When the list can't scroll up it reloads
 * orders; otherwise, if it reports it can't scroll for direction 0, it preloads order details.
 */
package app.order;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.e.hds.ItemListActivity;

public class ItemScrollListener extends RecyclerView.OnScrollListener {
    public final ItemListActivity activity;

    public ItemScrollListener(ItemListActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Only the idle state is handled, so each drag or fling leads to at most one call once it
        // stops.
        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
            if(!recyclerView.canScrollVertically(-1)) {
                this.activity.loadOrders(false);
            } else if(!recyclerView.canScrollVertically(0)) {
                this.activity.preloadOrderDetails();
            }
        }
    }
}
