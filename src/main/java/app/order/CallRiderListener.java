/*
 * Handles clicks on an order row's call-rider control; the constructor keeps nothing, and each
 * click reads the order from the clicked view's tag.
 */
package app.order;

import android.view.View;

import com.e.hds.ItemListActivity;

import app.network.util.NetworkUtils;
import app.order2.OrderManager;

public class CallRiderListener implements View.OnClickListener {

    public CallRiderListener(ItemListActivity.OrderAdapter.OrderViewHolder holder) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        try {
            // A missing tag or one that is not an Order throws here and ends in the catch.
            OrderManager.Order item = (OrderManager.Order) v.getTag();
            // Dials riderPhone only when isTimeout is false; otherwise nothing happens.
            // Failures are only printed.
            if(item.isTimeout == false) {
                NetworkUtils.makePhoneCall(v.getContext(), item.riderPhone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
