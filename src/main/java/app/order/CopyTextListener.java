/*
 * Copies the tagged order's order number to the system clipboard as plain text and confirms with a
 * toast.
 */
package app.order;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.e.hds.ItemListActivity;

import app.order2.OrderManager;

public class CopyTextListener implements View.OnClickListener {

    public CopyTextListener(ItemListActivity.OrderAdapter.OrderViewHolder holder) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        try {
            OrderManager.Order item = (OrderManager.Order) v.getTag();
            ClipboardManager cmb = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is null; only the order number text is placed on the clipboard.
            ClipData clip = ClipData.newPlainText(null, item.orderNo);
            cmb.setPrimaryClip(clip);
            Toast.makeText(v.getContext(), "已复制", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
