package com.e.hds;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutSessionShowsLogin() {
        AppSettings.setSession("");
        ItemListActivity activity = Robolectric.setupActivity(ItemListActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shop_hdr_layout).getVisibility());
    }

    @Test
    public void withSavedSessionShowsOrders() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppSettings.setSession("saved");
        AppSettings.setShopId("1001");
        AppSettings.saveSettings(ctx);
        AppSettings.setSession("");
        ItemListActivity activity = Robolectric.setupActivity(ItemListActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar).getVisibility());
    }
}
