/*
 * Cancel control for an order row. It asks for confirmation in a dialog that can't be dismissed by
 * tapping outside, and on confirm starts a RefundTask in cancel mode for the Order tagged on the
 * view. The negative button only closes the dialog.
 */
package app.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.e.hds.ItemListActivity;

import app.order2.OrderManager;

public class CancelOrderListener implements View.OnClickListener {

    public CancelOrderListener(ItemListActivity.OrderAdapter.OrderViewHolder holder) {
        // do nothing
    }

    @Override
    public void onClick(final View v) {
        AlertDialog.Builder bd = new AlertDialog.Builder(v.getContext());
        bd.setCancelable(false);
        bd.setTitle("确定取消订单吗？");
        bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OrderManager.Order item = (OrderManager.Order)v.getTag();
                // The true flag only switches RefundTask's messages to cancel wording; the server
                // request is the same refund call.
                RefundTask task = new RefundTask(item, v.getContext(), true);
                task.start();
            }
        });
        bd.setNegativeButton("取消", null);
        bd.show();
    }
}
