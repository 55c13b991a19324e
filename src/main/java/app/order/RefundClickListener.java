/*
 * Refund control for an order row. It checks the tagged Order's status and either shows an
 * info-only dialog or asks to confirm a refund, which starts a RefundTask with cancel set to
 * false.
 */
package app.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.e.hds.ItemListActivity;

import app.order2.OrderManager;

public class RefundClickListener implements View.OnClickListener {
    public RefundClickListener(ItemListActivity.OrderAdapter.OrderViewHolder holder) {
        // do nothing
    }

    @Override
    public void onClick(final View v) {
        try {
            AlertDialog.Builder bd = new AlertDialog.Builder(v.getContext());
            bd.setCancelable(false);
            OrderManager.Order item = (OrderManager.Order) v.getTag();
            // status 8: completed, status 10: fully refunded
            if(item.status == 8) {
                bd.setTitle("当前订单已完成，无法退款");
                bd.setPositiveButton("确定", null);
            } else if(item.status == 10) {
                bd.setTitle("当前订单已全额退款");
                bd.setPositiveButton("确定", null);
            } else {
                bd.setTitle("确定退款吗？");
                bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is read again at confirm time, so the task gets whatever Order
                        // the view holds at that moment.
                        OrderManager.Order item = (OrderManager.Order) v.getTag();
                        RefundTask task = new RefundTask(item, v.getContext(), false);
                        task.start();
                    }
                });
            }
            bd.setNegativeButton("取消", null);
            bd.show();
        } catch (Exception e) {
            // Any failure, such as a missing tag, is only logged.
            Log.d("SetRefundView", e.getMessage());
        }
    }
}
