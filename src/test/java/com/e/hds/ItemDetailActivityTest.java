/*
 * Starts the detail screen with item_id "2" and checks that the collapsing toolbar's title and the
 * three-line detail text both come from the item with that id. The extra's key must match what the
 * activity reads, or neither value would be found.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ItemDetailActivityTest extends AppTestBase {
    @Test
    public void showsTheItemOfItsId() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", "2");
        ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        assertEquals("Item 2", String.valueOf(((CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout)).getTitle()));
        assertEquals("Details about Item: 2\nMore details information here.\nMore details information here.",
                ((TextView) activity.findViewById(R.id.item_detail)).getText().toString());
    }
}
