/*
 * Drives the signed-in app in Robolectric against the test server. The shop is closed through the
 * status dialog and checked both on screen and on the server, then reopened from the prompt the
 * pending tab raises, then synced. The account screen is stepped back and forward a month, and its
 * figure is compared with one summed here from the server's orders.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

import app.network.util.NetworkUtils;
import app.settings.AppSettings;

public class ShopTest extends AppTestBase {
    @Test
    public void switchShopStatusAndSync() throws Exception {
        signIn();
        ItemListActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.menu_shop_status);
        waitFor("status dialog", () -> dialog() != null && "店铺状态".equals(dialogTitle()));
        ((Switch) shadowOf(dialog()).getView()).setChecked(false);
        confirm("店铺状态");
        waitForToast("店铺已关闭");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_close).getVisibility());
        // The status is read back from the server, so the close must have reached it and not only
        // changed the screen.
        assertEquals(2, new JSONObject(NetworkUtils.httpGet("https://api.example/s/aph/shop/status")).getInt("status"));

        // the pending tab loads with the shop closed: the reopen prompt
        activity.findViewById(R.id.shop_order_dcl).performClick();
        confirm("店铺已关闭，是否开启");
        waitForToast("店铺已开启");
        assertEquals(View.GONE, activity.findViewById(R.id.shop_close).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        confirm("确定更新商店数据吗？");
        waitForToast("已提交");
    }

    @Test
    public void accountByMonth() throws Exception {
        signIn();
        AccountActivity account = Robolectric.setupActivity(AccountActivity.class);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. The label has no zero padding, so the third
        // month reads as the year, a dot and 3.
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        assertEquals(year + "." + month, text(account.getWindow().getDecorView(), R.id.account_dt));
        waitFor("this month", () -> figure(year, month).equals(text(account.getWindow().getDecorView(), R.id.account_coed)));
        assertEquals(View.INVISIBLE, account.findViewById(R.id.account_next_month).getVisibility());

        account.findViewById(R.id.account_last_month).performClick();
        // January wraps to December of the year before: month 1 gives lastYear = year - 1 and last
        // = 12.
        int lastYear = month == 1 ? year - 1 : year, last = month == 1 ? 12 : month - 1;
        assertEquals(lastYear + "." + last, text(account.getWindow().getDecorView(), R.id.account_dt));
        waitFor("last month", () -> figure(lastYear, last).equals(text(account.getWindow().getDecorView(), R.id.account_coed)));
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_next_month).getVisibility());
        account.findViewById(R.id.account_next_month).performClick();
        assertEquals(View.INVISIBLE, account.findViewById(R.id.account_next_month).getVisibility());

        // a month whose figure can't be had shows none, not the figure of the month before
        AppSettings.setSession("");
        account.findViewById(R.id.account_last_month).performClick();
        assertEquals("", text(account.getWindow().getDecorView(), R.id.account_coed));
    }

    /** The month's shop net, from the server's orders that are not refunded. */
    static String figure(int year, int month) {
        int cents = 0;
        for (int day = 1; day <= 31; day++) {
            // Every month is scanned to day 31 with a numeric yyyymmdd key; for example, month 3,
            // day 7 adds 307 to year * 10000.
            for (String did : server.orderIds(year * 10000 + month * 100 + day)) {
                JSONObject order = server.order(did);
                // Status 10 is left out as refunded. spnet is taken in cents and summed as an int
                // before formatCents turns it into the displayed text.
                if (order.optInt("status") != 10) cents += order.optInt("spnet");
            }
        }
        return NetworkUtils.formatCents(cents);
    }
}
