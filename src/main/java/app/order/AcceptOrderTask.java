/*
 * Accepts one order on the server and reports the outcome to the user. run() executes on the
 * task's own thread and posts the order number as the "did" field. It then wraps the raw reply in
 * a local Runnable and posts it to ItemListActivity.mainHandler. Parsing the reply, the toasts,
 * the OrderManager update and the adapter refresh therefore all happen on the handler's thread, in
 * that order.
 */
package app.order;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.e.hds.ItemListActivity;

import org.json.JSONObject;

import app.network.util.NetworkUtils;
import app.order2.OrderManager;

/**
 * Sends the accept request off the UI thread, then handles the reply on ItemListActivity.mainHandler.
 */
public class AcceptOrderTask extends Thread {
    public final String orderNo;
    public final Context context;

    public AcceptOrderTask(String orderNo, Context context) {
        this.orderNo = orderNo;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            JSONObject data = new JSONObject();
            data.put("did", this.orderNo);
            String result = NetworkUtils.httpPost("https://shop.example/s/aph/recv", data.toString());
            Log.d("ph recv", result);
            // Local class whose run() reads context from the enclosing task, while its own orderNo
            // field is the copy passed to the constructor.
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
                        // No reply (the request failed), malformed JSON or a missing "code"
                        // throws JSONException, is caught and shows the failure toast.
                        JSONObject res = new JSONObject(this.result);
                        // Code 0 is success: the order's status becomes 4 before its list position
                        // is looked up and that row is redrawn, so the row binds the new status.
                        if (res.getInt("code") == 0) {
                            Toast.makeText(context, "接单成功", Toast.LENGTH_LONG).show();
                            OrderManager.setOrderStatus(orderNo, 4);
                            // update the view item
                            int pos = OrderManager.indexOfOrder(this.orderNo);
                            ItemListActivity.instance.orderAdapter.notifyItemChanged(pos);
                        } else {
                            // Any other code shows the server's desc text when present, and
                            // otherwise a generic failure message.
                            if(res.has("desc")) {
                                String desc = res.getString("desc");
                                Toast.makeText(context, desc, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, "接单失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "接单失败", Toast.LENGTH_LONG).show();
                    }
                }
            }

            UIOperation ui = new UIOperation(result, this.orderNo);
            ItemListActivity.mainHandler.post(ui);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
