/*
 * Covers the order list for the selected day. It checks the pending tab's order and row text, and
 * that a recycled row clears optional lines from its previous order. It checks that details for
 * the second page load on scrolling to the end, and that scrolling back to the top reloads. It
 * also covers the switch to all orders, and the empty view for a day without orders, which reloads
 * when tapped. A second test checks order numbers whose sequence runs past ten digits.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import app.order2.OrderManager;
import app.settings.AppSettings;

public class OrderListTest extends AppTestBase {
    @Test
    public void ordersOfTheDayInTabsAndPages() throws Exception {
        signIn();
        AppSettings.setSession("");  // read back from the saved settings
        ItemListActivity activity = startApp();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        // pending tab: the new, accepted and delivering orders, urged ones last
        waitFor("first page of details", () -> OrderManager.getPendingCount() == 1);
        // The pending tab holds 12 of the day's 17 orders: #17 first and #5 last, since urged
        // orders sort to the end.
        assertEquals(12, OrderManager.getOrderCount());
        assertEquals(today(17), OrderManager.getOrder(0).orderNo);
        assertEquals(today(5), OrderManager.getOrder(11).orderNo);
        View row = row(activity, today(17));
        assertEquals("#17", text(row, R.id.ol_didx));
        assertEquals("未打印", text(row, R.id.ol_xpok));
        assertEquals("顾客：高*（138****0017）", text(row, R.id.ol_user));
        assertEquals("¥5.00", text(row, R.id.ol_psfee));
        assertEquals("-¥5.00", text(row, R.id.ol_cp_fee_f));
        // Order #17 has two goods lines in its inner list.
        assertEquals(2, ((ListView) row.findViewById(R.id.ol_cl)).getAdapter().getCount());
        View rider = row(activity, today(7));
        assertEquals("骑手：孙*傅（136****0003）", text(rider, R.id.ol_rider));
        assertEquals("地址：示例路88号5栋201", text(rider, R.id.ol_addr));  // a delivering order shows where it goes
        // a recycled row shows only its own order's optional lines
        RecyclerView list = activity.findViewById(R.id.item_list);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);  // #17, with a coupon
        list.getAdapter().bindViewHolder(holder, OrderManager.indexOfOrder(today(8)));  // a delivery subsidy
        // Binding order #8 after #17 hides the coupon line #17 showed and fills in #8's delivery
        // subsidy.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.ol_layout_cp_f).getVisibility());
        assertEquals("¥2.00", text(holder.itemView, R.id.ol_hdpsfeebt));
        list.getAdapter().bindViewHolder(holder, 1);  // #16, neither
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.ol_layout_hdpsfeebt).getVisibility());

        // the second page comes in when the list is scrolled to its end
        assertNull(OrderManager.getOrder(11).items);
        // A layout pass and 100 ms of looper time let the list settle before it is scrolled; fling
        // and stopScroll then end the scroll at the bottom.
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.scrollBy(0, 1000000);
        list.fling(0, 8000);
        list.stopScroll();
        waitFor("second page of details", () -> OrderManager.getOrder(11).items != null);

        // and scrolling back to the top reloads
        OrderManager.lastUpdate = 0;
        list.scrollBy(0, -1000000);
        list.fling(0, -8000);
        list.stopScroll();
        assertNotEquals(0, OrderManager.lastUpdate);

        // all orders
        activity.findViewById(R.id.shop_order_all).performClick();
        waitFor("all orders", () -> OrderManager.getOrderCount() == 17);

        // another day without orders: the empty view, and a tap on it reloads
        activity.onDateSet(null, 2020, 0, 1);
        waitFor("empty view", () -> activity.findViewById(R.id.ol_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("1.1", text(activity.getWindow().getDecorView(), R.id.shop_dt));
        OrderManager.lastUpdate = 0;
        activity.findViewById(R.id.ol_empty).performClick();
        assertNotEquals(0, OrderManager.lastUpdate);
    }

    @Test
    public void orderNumbersLongerThanTenDigits() throws Exception {
        // Raises the server data's seq 17 to 1000017; that order must still come first in the
        // pending list with its full-length number.
        serve("\"seq\": 17,", "\"seq\": 1000017,");
        signIn();
        startApp();
        waitFor("pending orders", () -> OrderManager.getOrderCount() == 12);
        assertEquals(today(1000017), OrderManager.getOrder(0).orderNo);
    }
}
