package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;

import java.lang.reflect.Proxy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ItemDetailActivityTest extends AppTestBase {
    @Test
    public void showsItemAndReturnsUpToOrders() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", "2");
        ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        assertEquals("Item 2", String.valueOf(((CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout)).getTitle()));
        assertEquals("Details about Item: 2\nMore details information here.\nMore details information here.",
                ((TextView) activity.findViewById(R.id.item_detail)).getText().toString());

        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals("Replace with your own detail action", snackbar.getText().toString());

        // the system side of navigateUpTo, which Robolectric leaves out: record the up intent
        Intent[] up = new Intent[1];
        IActivityClientController system = ActivityClient.setActivityClientController(
                (IActivityClientController) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{IActivityClientController.class}, (proxy, method, args) -> {
                            if (method.getName().equals("navigateUpTo")) up[0] = (Intent) args[1];
                            return method.getReturnType() == boolean.class ? true : null;
                        }));
        try {
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        } finally {
            ActivityClient.setActivityClientController(system);
        }
        assertEquals(ItemListActivity.class.getName(), up[0].getComponent().getClassName());
    }
}
