/*
 * Drives the goods list screen against the test server. The test opens it from the order screen's
 * menu and checks row order and text, image loading, image clearing on a recycled row, and the
 * empty view when there is no session. It also takes an item off the shelf and back on, including
 * a refused upload. The helpers share the list field set by openGoods, so openGoods must run
 * before row, text or toggle; toggle taps a row's button, confirms the dialog with the given title
 * and waits for the given toast.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import app.settings.AppSettings;

public class GoodsListTest extends AppTestBase {
    private RecyclerView list;

    @Before
    public void resetGoods() {
        // The goods list, data, map and instance are static, so they outlive an activity; clearing
        // them before each test keeps goods from an earlier test off the screen.
        GoodsListActivity.setGoodsList(new ArrayList<>());
        GoodsListActivity.goodsData = null;
        GoodsListActivity.goodsMap = null;
        GoodsListActivity.instance = null;
    }

    /** Opens the goods list from the order screen's menu, as the app does. */
    private GoodsListActivity openGoods() {
        ItemListActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_gl);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsListActivity.class.getName(), intent.getComponent().getClassName());
        GoodsListActivity activity = Robolectric.buildActivity(GoodsListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.goods_list);
        return activity;
    }

    /** The row at a position, after a layout pass that binds the rows. */
    private View row(int position) {
        // A fixed 480 by 2000 layout is tall enough for all six rows, so every holder is bound; a
        // position outside the laid-out rows would give a null holder and a NullPointerException
        // on itemView.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void toggle(int position, String title, String toast) {
        ((Button) row(position).findViewById(R.id.goods_btn)).performClick();
        confirm(title);
        waitForToast(toast);
    }

    /** The ids the server's document marks off the shelf. */
    private static TreeSet<String> offOnServer() throws Exception {
        // The server's goods document keeps items under "g", keyed by id; optInt gives 0 for a
        // missing "off", so such an item counts as on the shelf, and the TreeSet sorts ids so the
        // result compares as a fixed string such as "[g1, g3]".
        JSONObject g = server.goodsDocument().getJSONObject("g");
        TreeSet<String> off = new TreeSet<>();
        for (Iterator<String> it = g.keys(); it.hasNext(); ) {
            String id = it.next();
            if (g.getJSONObject(id).optInt("off") > 0) off.add(id);
        }
        return off;
    }

    @Test
    public void listsEachItemOnceInGroupOrderWithImageAndShelfButton() throws Exception {
        signIn();
        GoodsListActivity activity = openGoods();
        waitFor("goods", () -> list.getAdapter().getItemCount() > 0);
        // the list lays its rows out by itself once they have come
        waitFor("rows", () -> {
            // Each poll advances the main looper 20 ms, so the layout pass the list posts for
            // itself gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > 0;
        });
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gl_empty).getVisibility());
        String[] names = {"矿泉水", "可乐", "橙汁", "薯片", "饼干", "方便面"};
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(i, R.id.goods_name));
            // Only the third row (index 2) starts off the shelf, so only its button shows the
            // put-on label.
            assertEquals(i == 2 ? "上架" : "下架", text(i, R.id.goods_btn));
        }
        waitFor("images", () -> {
            for (int i = 0; i < names.length; i++) {
                ImageView img = row(i).findViewById(R.id.goods_img);
                if (!(img.getDrawable() instanceof BitmapDrawable)
                        || ((BitmapDrawable) img.getDrawable()).getBitmap() == null) return false;
            }
            return true;
        });
        // a recycled row shows no picture until its own item's has come
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        GoodsListActivity.getGoodsAt(1).image = null;
        list.getAdapter().bindViewHolder(holder, 1);
        assertNull(((ImageView) holder.itemView.findViewById(R.id.goods_img)).getDrawable());

        // With an empty session, a freshly built goods screen shows the empty view and hides the
        // list.
        AppSettings.setSession("");
        GoodsListActivity empty = Robolectric.buildActivity(GoodsListActivity.class).setup().get();
        waitFor("empty view", () -> empty.findViewById(R.id.gl_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.goods_list).getVisibility());
    }

    @Test
    public void takesItemOffAndBackOnThroughTheUpload() throws Exception {
        signIn();
        openGoods();
        waitFor("goods", () -> list.getAdapter().getItemCount() == 6);

        // refused: the storage turns down expired credentials, and nothing flips
        server.credentialSeconds = -1;
        // With expired credentials the upload fails, and the button of row 1 must keep its
        // take-off label.
        toggle(1, "确定下架吗？", "下架失败");
        assertEquals("下架", text(1, R.id.goods_btn));
        // Credentials are valid again, so the following uploads succeed.
        server.credentialSeconds = 1800;

        toggle(0, "确定下架吗？", "下架成功");
        assertEquals("上架", text(0, R.id.goods_btn));
        // Item 0's id joins the one the server already had off the shelf.
        assertEquals("[g1, g3]", offOnServer().toString());

        toggle(0, "确定上架吗？", "上架成功");
        assertEquals("下架", text(0, R.id.goods_btn));
        assertEquals("[g3]", offOnServer().toString());
    }
}
