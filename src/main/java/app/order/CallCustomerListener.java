/*
 * Handles clicks on an order row's call-customer control; the constructor keeps nothing, and each
 * click reads the order from the clicked view's tag.
 */
package app.order;

import android.view.View;

import com.e.hds.ItemListActivity;

import app.network.util.NetworkUtils;
import app.order2.OrderManager;

public class CallCustomerListener implements View.OnClickListener {

    public CallCustomerListener(ItemListActivity.OrderAdapter.OrderViewHolder holder) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        try {
            // A missing tag or one that is not an Order throws here and ends in the catch.
            OrderManager.Order item = (OrderManager.Order) v.getTag();
            // Dials item.phone only when contactHidden is false; otherwise the click does nothing.
            // Failures are only printed.
            if(item.contactHidden == false) {
                NetworkUtils.makePhoneCall(v.getContext(), item.phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
