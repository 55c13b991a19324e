/*
 * Refunds or cancels one order on the server; the cancel flag only chooses the wording of the
 * messages shown. run() executes on its own thread and posts the order number as "did". It hands
 * the raw reply to a local Runnable posted on ItemListActivity.mainHandler. That Runnable parses
 * the reply, shows a toast, updates the order's status in OrderManager and redraws its row.
 */
package app.order;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.e.hds.ItemListActivity;

import org.json.JSONObject;

import app.network.util.NetworkUtils;
import app.order2.OrderManager;

public class RefundTask extends Thread {
    public final OrderManager.Order item;
    public final Context context;
    /**
     * CancelOrderListener passes true and RefundClickListener passes false.
     */
    public final boolean cancel;

    public RefundTask(OrderManager.Order item, Context context, boolean cancel) {
        this.item = item;
        this.context = context;
        this.cancel = cancel;
    }

    @Override
    public void run() {
        try {
            // orderNo is read on the worker thread from the Order passed in; a null Order fails
            // here and is caught below.
            String orderNo = this.item.orderNo;
            JSONObject data = new JSONObject();
            data.put("did", orderNo);
            String result = NetworkUtils.httpPost("https://shop.example/s/aph/tk", data.toString());
            Log.d("ph tk", result);
            class UIOperation implements Runnable {

                public final String result;
                public final String orderNo;

                public UIOperation(String data, String orderNo) {
                    this.result = data;
                    this.orderNo = orderNo;
                }

                @Override
                public void run() {
                    try {
                        // No reply (the request failed), malformed JSON or a missing "code" is
                        // caught and shows the failure toast.
                        JSONObject res = new JSONObject(this.result);
                        int code = res.getInt("code");
                        // Code 0 sets the order to status 10, a value for which
                        // RefundClickListener shows an info dialog instead of offering a refund.
                        if (code == 0) {
                            Toast.makeText(context, cancel ? "取消成功" : "退款成功", Toast.LENGTH_LONG).show();
                            OrderManager.setOrderStatus(orderNo, 10);
                            // update the view item
                            int pos = OrderManager.indexOfOrder(this.orderNo);
                            ItemListActivity.instance.orderAdapter.notifyItemChanged(pos);
                        } else if(code == 2) {
                            // completed order
                            Toast.makeText(context, cancel ? "订单已完成，无法取消" : "订单已完成，无法退款", Toast.LENGTH_LONG).show();
                            OrderManager.setOrderStatus(orderNo, 8);
                            // update the view item
                            int pos = OrderManager.indexOfOrder(this.orderNo);
                            ItemListActivity.instance.orderAdapter.notifyItemChanged(pos);
                        } else {
                            // Other codes show the server's desc text when present, and otherwise
                            // the generic failure message.
                            if(res.has("desc")) {
                                String desc = res.getString("desc");
                                Toast.makeText(context, desc, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, cancel ? "取消失败" : "退款失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, cancel ? "取消失败" : "退款失败", Toast.LENGTH_LONG).show();
                    }
                }
            }

            UIOperation ui = new UIOperation(result, orderNo);
            ItemListActivity.mainHandler.post(ui);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
