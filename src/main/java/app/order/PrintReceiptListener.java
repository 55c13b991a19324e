/*
 * Prints one order's receipt from its row. A click is refused while the holder's printing flag is
 * set. Otherwise a confirmation dialog's OK sets the flag, starts a 5-second timer thread that
 * clears it, and starts a PrintTask thread. PrintTask notifies the server with the order number,
 * asks PrinterManager to print, posts either a row refresh or a failure toast to
 * ItemListActivity.mainHandler, and clears the flag itself. The flag is kept per view holder, not
 * for the whole list.
 */
package app.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.e.hds.ItemListActivity;

import org.json.JSONObject;

import app.network.util.NetworkUtils;
import app.order2.OrderManager;
import app.printer.PrinterManager;

public class PrintReceiptListener implements View.OnClickListener {

    /**
     * Shared with the timer thread and the PrintTask thread, which both read and clear
     * holder.printing.
     */
    public final ItemListActivity.OrderAdapter.OrderViewHolder holder;

    public PrintReceiptListener(ItemListActivity.OrderAdapter.OrderViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(final View v) {
        try {
            // Guards against double printing: a second tap during the busy window only shows a
            // wait toast.
            if(holder.printing) {
                Toast.makeText(ItemListActivity.instance, "正在打印订单，稍后再试", Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder bd = new AlertDialog.Builder(v.getContext());
                bd.setCancelable(false);
                bd.setTitle("确定打印小票吗？");
                bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before either thread starts, so the guard is active as soon as OK is
                        // pressed.
                        holder.printing = true;
                        // release the printing flag after 5 seconds at the latest
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                holder.printing = false;
                            }
                        }).start();

                        Toast.makeText(ItemListActivity.instance, "开始打印", Toast.LENGTH_LONG).show();
                        // The tag is read when OK is pressed, not when the dialog opened.
                        final OrderManager.Order item = (OrderManager.Order) v.getTag();
                        class PrintTask extends Thread {

                            public OrderManager.Order item;

                            public PrintTask(OrderManager.Order item) {
                                this.item = item;
                            }

                            @Override
                            public void run() {
                                try {
                                    // An order without an item list is not printed; the user sees
                                    // an incomplete-data toast instead.
                                    if (this.item != null && this.item.items != null) {
                                        JSONObject data = new JSONObject();
                                        data.put("did", this.item.orderNo);
                                        // The server's reply to this notification is discarded,
                                        // and printing goes ahead whatever it returns.
                                        NetworkUtils.httpPost("https://shop.example/s/aph/xp", data.toString());

                                        // printOrder's boolean result decides between refreshing
                                        // the row and showing the printer-failure toast.
                                        final boolean res = PrinterManager.printOrder(item.orderNo, item);
                                        if(res) {
                                            // The row position is looked up on this worker thread,
                                            // before the refresh is posted.
                                            final int pos = OrderManager.indexOfOrder(this.item.orderNo);
                                            class UpdateItemRunnable implements Runnable {

                                                public int itemId;

                                                public UpdateItemRunnable(PrintTask task, int id) {
                                                    itemId = id;
                                                }

                                                @Override
                                                public void run() {
                                                    ItemListActivity.instance.orderAdapter.notifyItemChanged(this.itemId);
                                                }

                                            }
                                            UpdateItemRunnable updateItem = new UpdateItemRunnable(this, pos);
                                            // Toasts and adapter calls are posted through
                                            // ItemListActivity.mainHandler, never run on this worker
                                            // thread.
                                            ItemListActivity.mainHandler.post(updateItem);
                                        } else {
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ItemListActivity.instance, "打印失败，请检查打印机是否正常工作", Toast.LENGTH_LONG).show();
                                                }
                                            };
                                            ItemListActivity.mainHandler.post(runnable);
                                        }
                                    } else {
                                        Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ItemListActivity.instance, "打印失败，数据不完整，稍后再试", Toast.LENGTH_LONG).show();
                                            }
                                        };
                                        ItemListActivity.mainHandler.post(runnable);
                                    }
                                } catch (Exception e) {
                                    // Exceptions, for example from httpPost, are printed without
                                    // any toast, and the flag below is still cleared.
                                    e.printStackTrace();
                                }
                                // Reached on every path, so the guard may clear before the
                                // 5-second timer fires; the timer then clears it again.
                                holder.printing = false;
                            }
                        }

                        PrintTask task = new PrintTask(item);
                        task.start();
                    }
                });
                bd.setNegativeButton("取消", null);
                bd.show();
            }
        } catch (Exception e) {
            // Failures while building the dialog are only logged under the SetPrinterView tag.
            Log.d("SetPrinterView", e.getMessage());
        }
    }
}
