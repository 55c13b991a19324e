/*
 * Loads a shop's goods document on a background thread, flattens its grouped goods ids into one
 * de-duplicated list, and shows that list in a RecyclerView whose rows fetch their pictures
 * lazily. Toggling a row's shelf state edits the matching entry inside the shared JSON document
 * and uploads the whole document with CosUploader. The local flag is flipped only once that upload
 * succeeds. State is shared through static fields: the latest activity instance, the document and
 * its "g" map, the list, and a main-thread Handler that every background thread posts its view
 * updates to. onCreate must set instance and the adapter before calling loadGoods, because the
 * worker threads reach the views only through them.
 */
package com.e.hds;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.order.ShelfToggleListener;
import app.network.util.NetworkUtils;
import app.settings.AppSettings;
import app.upload.CosUploader;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsListActivity extends AppCompatActivity {

    public RecyclerView.Adapter adapter;
    /**
     * Set in onCreate. Static code and worker threads use it to reach the adapter and the views.
     */
    public static GoodsListActivity instance;
    /**
     * The whole parsed document; this is what gets uploaded.
     */
    public static JSONObject goodsData;
    /**
     * The "g" object inside goodsData, keyed by goods id. org.json returns the nested object
     * itself, so edits made through this map also change goodsData.
     */
    public static JSONObject goodsMap;
    /**
     * Replaced as a whole by setGoodsList and read through the synchronized getters.
     */
    public static ArrayList<GoodsItem> goodsList = new ArrayList<>();
    /**
     * Bound to the main looper, so the runnables posted to it may touch views.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static class GoodsItem {
        /**
         * Stays null until ImageLoadThread has fetched it.
         */
        public Bitmap image = null;
        public String name;
        public String imageUrl;
        public String id;
        /**
         * Index in goodsList, used to refresh just this row.
         */
        public int position;
        /**
         * 0 means the item is on sale. A value above 0 mirrors the document's "off" value, and the
         * row then offers putting the item back.
         */
        public int offFlag = 0;

        /**
         * Starts a fetch only when there is a URL and no picture yet.
         */
        public void loadImage() {
            try {
                Log.e("INFO", "loagImg " + position);
                if (imageUrl.length() > 0) {
                    if (image == null) {
                        (new ImageLoadThread()).start();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public class ImageLoadThread extends Thread {
            @Override
            public void run() {
                // Runs off the main thread. The bitmap is stored on the item first, then the row
                // at position is rebound so that onBindViewHolder picks it up.
                image = NetworkUtils.fetchBitmap(imageUrl);
                Runnable refreshRow = new Runnable() {
                    @Override
                    public void run () {
                        try {
                            // Any exception here is printed and the row stays as it was.
                            GoodsListActivity.instance.adapter.notifyItemChanged(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                mainHandler.post(refreshRow);
            }

        }
    }

    public static class GoodsAdapter extends RecyclerView.Adapter {

        /**
         * Registers itself as the activity's adapter, the field that all background refreshes go
         * through.
         */
        public GoodsAdapter(GoodsListActivity instance) {
            instance.adapter = this;
        }

        public class GoodsViewHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;
            public final ImageView imageView;
            public final Button actionButton;

            public GoodsViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.goods_name);
                imageView = itemView.findViewById(R.id.goods_img);
                actionButton = itemView.findViewById(R.id.goods_btn);
                try {
                    // The listener receives the holder once. The item the row currently shows is
                    // carried by the button tag, which is set on each bind.
                    actionButton.setOnClickListener(new ShelfToggleListener(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater =  LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.goods_list_content, parent, false);
            return new GoodsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GoodsViewHolder gvh = (GoodsViewHolder) holder;
            try {
                GoodsItem gi = GoodsListActivity.getGoodsAt(position);
                gvh.nameView.setText(gi.name);
                if (gi.image != null) {
                    gvh.imageView.setImageBitmap(gi.image);
                } else {
                    // a recycled row shows no picture of the item it showed before
                    gvh.imageView.setImageDrawable(null);
                    // Only items with a picture URL start a fetch, and the row redraws when the
                    // picture arrives.
                    if (gi.imageUrl.length() > 0)
                        gi.loadImage();
                }
                // The button offers the opposite of the current state, so off-shelf items get the
                // put-back label and the down style.
                if (gi.offFlag > 0) {
                    gvh.actionButton.setText("上架");
                    gvh.actionButton.setBackgroundResource(R.drawable.bg_goods_btn_down);
                } else {
                    gvh.actionButton.setText("下架");
                    gvh.actionButton.setBackgroundResource(R.drawable.bg_goods_btn);
                }
                // The tag is reset on every bind, so a recycled button always refers to the item
                // it now shows.
                gvh.actionButton.setTag(gi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return GoodsListActivity.getGoodsCount();
        }
    }

    /**
     * Swaps the list reference in one step under the class lock, so readers see either the old
     * list or the new one.
     */
    public static synchronized void setGoodsList(ArrayList<GoodsItem> src) {
        goodsList = src;
    }

    /**
     * An out-of-range index is caught and printed, and null is returned instead.
     */
    public static synchronized GoodsItem getGoodsAt(int index) {
        GoodsItem result;
        try {
            result = goodsList.get(index);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public static synchronized int getGoodsCount() {
        return goodsList.size();
    }

    /**
     * Carries out one shelf toggle off the main thread. The item's offFlag changes only on the
     * main thread, after a successful upload.
     */
    public static class ShelfToggleThread extends Thread {

        public GoodsItem goods;

        public ShelfToggleThread(GoodsItem goods) {
            this.goods = goods;
        }

        @Override
        public void run() {
            try {
                // Edits the entry inside goodsMap in place, so goodsData below already carries the
                // change.
                JSONObject gobj = goodsMap.getJSONObject(goods.id);
                // An item on sale is marked with "off" set to 1. An off-shelf item has the key
                // dropped, which loadGoods reads back as offFlag 0.
                if (goods.offFlag == 0) {
                    gobj.put("off", 1);
                } else {
                    if (gobj.has("off")) {
                        gobj.remove("off");
                    }
                }
                CosUploader uploader = new CosUploader();
                uploader.initService(instance);
                // The whole document is sent as UTF-8 bytes, not just the changed entry.
                boolean result = uploader.upload(goodsData.toString().getBytes(Charset.forName("UTF-8")));
                if (result) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The flip happens here, after success, so the hint below reflects the
                            // new state: offFlag 1 gives the taken-off message.
                            if (goods.offFlag == 0) {
                                goods.offFlag = 1;
                            } else {
                                goods.offFlag = 0;
                            }
                            instance.adapter.notifyItemChanged(goods.position);
                            String hint = "下架成功";
                            if (goods.offFlag == 0) {
                                hint = "上架成功";
                            }
                            Toast.makeText(instance, hint, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Undo the change, so that a later upload of the document does not carry it.
                    if (goods.offFlag == 0) {
                        // offFlag still holds the old value. If it is 0, the "off" key that was
                        // added is removed again; otherwise the old value is put back.
                        gobj.remove("off");
                    } else {
                        gobj.put("off", goods.offFlag);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String hint = "上架失败";
                            // offFlag is unchanged here, so 0 means the attempt to take the item
                            // off failed.
                            if (goods.offFlag == 0) {
                                hint = "下架失败";
                            }
                            Toast.makeText(instance, hint, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Chooses the same message as the failure branch, based on the unchanged
                        // offFlag.
                        Toast.makeText(instance, goods.offFlag == 0 ? "下架失败" : "上架失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_list);
        instance = this;
        this.setTitle("商品管理");

        RecyclerView listView = findViewById(R.id.goods_list);
        listView.setAdapter(new GoodsAdapter(this));
        // Called after the adapter exists, since the load ends by notifying instance.adapter.
        GoodsListActivity.loadGoods();
    }

    public synchronized static void loadGoods() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a session nothing is fetched, and only the empty view is shown.
                    if (AppSettings.hasSession()) {
                        String respTxt = NetworkUtils.httpGet("https://assets.example/s/" + AppSettings.getShopId() + "fl");
                        JSONObject data = new JSONObject(respTxt);
                        JSONArray items = data.getJSONArray("fl");
                        JSONObject gobjs = data.getJSONObject("g");
                        // The document and the map are published before the list is built, so the
                        // toggle thread edits the same objects the list came from.
                        goodsData = data;
                        goodsMap = gobjs;

                        // Ids already seen are skipped, so an item listed in several groups
                        // appears once, at its first place. For example, groups [a, b] and [b, c]
                        // give a, b, c at positions 0, 1 and 2.
                        Set<String> keys = new HashSet<>();

                        ArrayList<GoodsItem> newGoodsList = new ArrayList<>();

                        final int itemCount = items.length();
                        for (int i = 0; i < itemCount; i++) {
                            JSONArray goodIds = items.getJSONObject(i).getJSONArray("gids");
                            int n2 = goodIds.length();
                            for (int j = 0; j < n2; j++) {
                                String id = goodIds.getString(j);
                                if (!keys.contains(id)) {
                                    keys.add(id);
                                    // Each listed id needs an entry in "g" with "name" and "img".
                                    // A missing one throws, which ends the whole load and leaves
                                    // the previous list in place.
                                    JSONObject product = gobjs.getJSONObject(id);
                                    GoodsItem gi = new GoodsItem();
                                    gi.id = id;
                                    gi.name = product.getString("name");
                                    gi.imageUrl = "https://assets.example/p/n/" + product.getString("img");
                                    if (product.has("off")) {
                                        gi.offFlag = product.getInt("off");
                                    }
                                    // The position equals the item's index in the new list.
                                    gi.position = newGoodsList.size();
                                    newGoodsList.add(gi);
                                }
                            }
                        }

                        // The new list is set before the post, so the adapter reads it when
                        // notified.
                        GoodsListActivity.setGoodsList(newGoodsList);
                        Runnable showGoods = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    instance.adapter.notifyDataSetChanged();
                                    // Shows either the list or the empty view, depending on
                                    // whether any goods were loaded.
                                    if (getGoodsCount() > 0) {
                                        instance.findViewById(R.id.goods_list).setVisibility(View.VISIBLE);
                                        instance.findViewById(R.id.gl_empty).setVisibility(View.GONE);
                                    } else {
                                        instance.findViewById(R.id.goods_list).setVisibility(View.GONE);
                                        instance.findViewById(R.id.gl_empty).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mainHandler.post(showGoods);
                    } else {
                        // Views may only be changed on the main thread
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    instance.findViewById(R.id.goods_list).setVisibility(View.GONE);
                                    instance.findViewById(R.id.gl_empty).setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
