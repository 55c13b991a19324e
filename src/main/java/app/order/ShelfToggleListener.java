/*
 * Toggles a goods item on or off the shelf. After confirmation in a dialog that can't be dismissed
 * by tapping outside, it starts GoodsListActivity.ShelfToggleThread with the GoodsItem tagged on
 * the clicked view.
 */
package app.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.e.hds.GoodsListActivity;

public class ShelfToggleListener implements View.OnClickListener {

    public ShelfToggleListener(GoodsListActivity.GoodsAdapter.GoodsViewHolder goodsViewHolder) {
        // do nothing
    }

    @Override
    public void onClick(View v) {
        try {
            final GoodsListActivity.GoodsItem item = (GoodsListActivity.GoodsItem) v.getTag();
            // The dialog is built on GoodsListActivity.instance, not on the clicked view's
            // context.
            AlertDialog.Builder bd = new AlertDialog.Builder(GoodsListActivity.instance);
            bd.setCancelable(false);
            String t = "确定上架吗？";
            // offFlag 0 switches the prompt to taking the item off the shelf; any other value
            // keeps the prompt to put it on.
            if(item.offFlag == 0) {
                t = "确定下架吗？";
            }
            bd.setTitle(t);
            bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new GoodsListActivity.ShelfToggleThread(item).start();
                }
            });
            bd.setNegativeButton("取消", null);
            bd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
