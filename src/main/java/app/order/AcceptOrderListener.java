/*
 * Click handler for an order row's accept control. It reads the Order stored as the clicked view's
 * tag and starts an AcceptOrderTask with that order's number and the view's context.
 */
package app.order;

import android.view.View;

import com.e.hds.ItemListActivity;

import app.order2.OrderManager;

public class AcceptOrderListener implements View.OnClickListener {

    public AcceptOrderListener(ItemListActivity.OrderAdapter.OrderViewHolder holder) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        // The request runs on the task's own thread.
        OrderManager.Order item = (OrderManager.Order) v.getTag();
        AcceptOrderTask task = new AcceptOrderTask(item.orderNo, v.getContext());
        task.start();
    }
}
