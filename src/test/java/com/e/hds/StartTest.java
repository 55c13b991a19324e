/*
 * Starting the app without signing in first shows only the login layout, with the order frame and
 * shop header gone, and toasts that no printer is connected.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void withoutSessionShowsLogin() {
        ItemListActivity activity = startApp();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shop_hdr_layout).getVisibility());
        assertToast("未连接打印机");
    }
}
