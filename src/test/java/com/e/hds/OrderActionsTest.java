/*
 * Tests the actions on a row of the all-orders view. These are accept, refund and cancel, each
 * checked on both the server and OrderManager, plus the server's refusals when another device
 * changed an order's status. It also tests copying an order number and dialing the customer or
 * rider. openAllOrders signs in and waits for the pending tab. It then switches to all 17 orders
 * and preloads details until the last one has items, so every row can be found and clicked.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.order2.OrderManager;

public class OrderActionsTest extends AppTestBase {
    ItemListActivity activity;

    void openAllOrders() throws Exception {
        signIn();
        activity = startApp();
        // Waits for the pending tab first, so the switch to all orders starts from a loaded list.
        waitFor("pending orders", () -> OrderManager.getPendingCount() == 1);
        activity.findViewById(R.id.shop_order_all).performClick();
        waitFor("all orders", () -> OrderManager.getOrderCount() == 17 && OrderManager.getPendingCount() == 1);
        activity.preloadOrderDetails();
        // Index 16 is the last of the 17 orders; its items arriving means the preload has reached
        // every row.
        waitFor("second page", () -> OrderManager.getOrder(16).items != null);
    }

    void click(String did, int id) {
        // Finds the row by order number through the shared row helper, then clicks the child view
        // with the given id.
        row(activity, did).findViewById(id).performClick();
    }

    @Test
    public void acceptRefundAndCancel() throws Exception {
        openAllOrders();
        click(today(16), R.id.ol_btn_recv);
        waitForToast("接单成功");
        assertEquals(4, server.order(today(16)).getInt("status"));
        assertEquals(4, OrderManager.getOrderById(today(16)).status);
        // After an accepted order, the row's accept section is hidden.
        assertEquals(View.GONE, row(activity, today(16)).findViewById(R.id.ol_layout_recv).getVisibility());
        // the server refuses an order that another device accepted meanwhile, and says why
        server.setStatus(today(15), 4);
        click(today(15), R.id.ol_btn_recv);
        waitForToast("订单状态已变更，无法接单");

        // completed and refunded orders: the refusal dialogs, no request
        ShadowAlertDialog.reset();
        click(today(1), R.id.ol_refund);
        confirm("当前订单已完成，无法退款");
        click(today(2), R.id.ol_refund);
        confirm("当前订单已全额退款");
        click(today(9), R.id.ol_refund);
        confirm("确定退款吗？");
        waitForToast("退款成功");
        assertEquals(10, server.order(today(9)).getInt("status"));
        assertEquals(10, OrderManager.getOrderById(today(9)).status);

        click(today(14), R.id.ol_btn_cancel);
        confirm("确定取消订单吗？");
        waitForToast("取消成功");
        assertEquals(10, server.order(today(14)).getInt("status"));
        // the server's code 2 for an order completed meanwhile
        server.setStatus(today(17), 8);
        click(today(17), R.id.ol_btn_cancel);
        confirm("确定取消订单吗？");
        waitForToast("订单已完成，无法取消");
        // The refusal also brings the local order up to the server's status 8.
        assertEquals(8, OrderManager.getOrderById(today(17)).status);
    }

    @Test
    public void copyAndCall() throws Exception {
        openAllOrders();
        click(today(15), R.id.ol_id_copy);
        assertToast("已复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(today(15), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        while (shadowOf(activity).getNextStartedActivity() != null) ;
        click(today(15), R.id.ol_layout_user);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13811110015", dial.getDataString());
        click(today(7), R.id.ol_layout_rider);
        assertEquals("tel:13600000003", shadowOf(activity).getNextStartedActivity().getDataString());
        // a completed order's customer and a timed-out order's rider are not called
        click(today(1), R.id.ol_layout_user);
        click(today(1), R.id.ol_layout_rider);
        // Neither click on order 1 queued an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
