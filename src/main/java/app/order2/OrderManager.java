/*
 * Keeps a shop's order state in static fields and turns server JSON into Order objects for display
 * and printing. loadOrderList rebuilds the visible list from a list response, reusing any Order
 * already registered in ordersById and deriving each one's display status through
 * updateOrderStatus. updateOrder and fetchOrder fill in per-order detail through parseOrderDetail,
 * which also reads the feeRate stored by the last list load, so detail parsed before any load sees
 * 0. Most accessors are synchronized on the class, so list loads and lookups do not interleave,
 * and the shop name is kept in SharedPreferences.
 */
package app.order2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.util.NetworkUtils;

import static app.network.util.NetworkUtils.maskName;
import static app.network.util.NetworkUtils.maskPhone;
import static app.network.util.NetworkUtils.formatCents;

public class OrderManager {
    /**
     * Date that isToday compares against; month is 1-based, and the initial zeros keep isToday
     * false until they are set.
     */
    public static int year  = 0;
    public static int month = 0;
    public static int day   = 0;
    public static String shopName;

    /**
     * Indexed by Order.status; with eleven entries, 0 to 10 are the only statuses
     * updateOrderStatus and setOrderStatus can label without throwing.
     */
    public static final String[] statusLabels = new String[] {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    /**
     * Shop-level status from the last list response, separate from each Order's own status.
     */
    static public int status = 0;

    public static class OrderItem {
        public String itemName;
        public String quantity;
        public String amount;
    }

    public static class Coupon {
        public String value;
    }

    /**
     * One order as held in the list; money fields are strings from formatCents, while deliveryFee
     * and deliveryFeeRaw stay in integer cents so their difference can be computed.
     */
    public static class Order implements Comparable {
        public long      sortKey;                  // 排序键
        public String    orderNo;                  // 订单号
        public String    deviceIndex;              // 设备编号
        public long      deadline;                 // 时间戳（秒）

        public long      pickupTime;
        public int       status;                   // 状态
        /**
         * Recomputed on every updateOrderStatus call from the status and elapsed time.
         */
        public boolean   contactHidden = false;
        public boolean   isTimeout    = false;     // 是否超时
        public String    statusText;               // 状态文字
        public int       refundCount;

        public String    createTime;               // 下单时间
        public boolean   isXpOk       = false;
        public String    address;                  // 地址
        public String    phone;
        public String    customerName;

        /**
         * Masked forms produced by maskPhone and maskName from the full values.
         */
        public String    phoneAbbr;
        public String    customerNameAbbr;         // 顾客

        public String    riderPhone;               // 骑手手机号
        public String    riderPhoneAbbr;           // 骑手手机号
        public String    riderName;                // 骑手姓名
        public String    riderNameAbbr;            // 骑手姓名

        /**
         * Second-resolution timestamps compared with the current time in updateOrderStatus; a zero
         * cancelTime or urgeTime counts as not set.
         */
        public long      refundTime;
        public long      acceptTime;
        public long      urgeTime;
        public long      cancelTime;

        public String    payFee       = "0";       // 订单金额
        public String    spNet        = "0";
        public String    discountAmount = "0";
        public String    surcharge;
        public String    spFee        = "0";

        public String    totalAmount = "0";
        public String    boxFee      = "0";        // 餐盒费
        public int       deliveryFee;              // 配送费（分）
        public int       deliveryFeeRaw = 0;       // 详情中的配送费（分）
        public String    deliveryFeeText = "0";    // 配送费
        public String    mjFee       = "0";
        public String    discount    = "0";
        /**
         * Computed in both loadOrderList and parseOrderDetail as deliveryFee minus deliveryFeeRaw;
         * until detail is parsed deliveryFeeRaw is 0, so it shows the whole list fee.
         */
        public String    hdDeliveryFee = "0";
        public boolean   hasMjFee    = false;

        public String    note         = "";        // 备注
        public Coupon    coupon;                   // 优惠券
        public ArrayList<OrderItem> items;         // 订单菜单

        @Override
        public int compareTo(Object o) {
            Order other = (Order)o;
            // Larger sortKey sorts first: with this.sortKey 5 and other 9, diff is 4 and the
            // result 1 puts this after other. Reducing diff to its sign avoids narrowing a long
            // difference to int.
            long diff = other.sortKey - this.sortKey;
            return (diff > 0L ? 1 : (diff < 0L ? -1 : 0));
        }
    }

    /**
     * Display list, replaced wholesale by loadOrderList; ordersById is filled only by updateOrder
     * and is where loadOrderList and fetchOrder look orders up.
     */
    public static ArrayList<Order>       orders     = new ArrayList<>();
    public static Map<String, Order>    ordersById = new HashMap<>();
    /**
     * Raised by incrementPending and reset to 0 by each successful list load and by clearOrders.
     */
    public static int                   pendingCount = 0;

    public static long lastUpdate = 0;
    /**
     * Rate from the last list response; parseOrderDetail derives discountAmount only while it is
     * below 23.
     */
    public static int feeRate = 0;

    // tab 0 keeps only pending orders (status 3-5) followed by urged ones (status 6); otherwise all orders are kept
    public static synchronized void loadOrderList(JSONObject jOrderObj, int tab) {
        try {
            JSONArray jOrders = jOrderObj.getJSONArray("list");
            status = jOrderObj.getInt("status");
            // Hours become seconds to match the timestamps: okhour 2 gives okSpan 7200.
            final int okSpan = jOrderObj.getInt("okhour")*3600;
            final int rvSpan = jOrderObj.getInt("rvhour")*3600;
            feeRate = jOrderObj.getInt("rate");

            ArrayList<Order> list = new ArrayList<>();
            ArrayList<Order> urgeOrders = new ArrayList<>();

            for (int i = 0, cnt = jOrders.length(); i < cnt; ++i) {
                JSONObject jOrder = jOrders.getJSONObject(i);

                String orderNo = jOrder.getString("did");
                // Reusing the registered Order keeps detail from earlier parseOrderDetail calls
                // (items, fees, coupon); list fields are overwritten in place, so they change even
                // if a later entry makes the load fail.
                Order order = findOrder(orderNo);
                if (order == null)
                    order = new Order();

                order.orderNo     = orderNo;
                // orderNo must be numeric; Long.valueOf throws otherwise and the whole load is
                // abandoned.
                order.sortKey     = Long.valueOf(order.orderNo);
                order.status      = jOrder.getInt("status");
                order.deviceIndex = jOrder.getString("didx");
                order.isXpOk      = jOrder.getInt("xpok") > 0;
                order.spNet       = formatCents(jOrder.getInt("spnet"));
                order.refundCount = jOrder.getInt("tk");

                order.spFee       = formatCents(jOrder.getInt("spfee"));
                order.deliveryFee = jOrder.getInt("psfee");
                // deliveryFeeRaw is 0 until detail has been parsed for this Order, so a fresh
                // order gets the whole list fee here.
                order.hdDeliveryFee = formatCents(order.deliveryFee - order.deliveryFeeRaw);

                int surcharge = jOrder.getInt("psfeebt");
                // surcharge is only replaced when positive, so a reused Order keeps its earlier
                // value when the new one is 0.
                if (surcharge > 0) {
                    order.surcharge = formatCents(surcharge);
                }
                order.createTime    = jOrder.getString("ct");
                order.pickupTime    = jOrder.getLong("pt");
                order.refundTime    = jOrder.getLong("tt");
                order.acceptTime    = jOrder.getLong("at");
                order.urgeTime      = jOrder.getLong("ut");
                order.cancelTime    = jOrder.getLong("xt");
                order.deadline      = jOrder.getLong("dl");

                // Street and door parts are joined with no separator.
                order.address       = jOrder.getString("addr") + jOrder.getString("door");
                order.phone         = jOrder.getString("tel");
                order.customerName  = jOrder.getString("name");
                order.phoneAbbr     = maskPhone(order.phone);
                order.customerNameAbbr = maskName(order.customerName);

                // Rider fields fall back to empty strings rather than null when absent, so later
                // length checks and display work.
                if (jOrder.has("rtel")) {
                    order.riderPhone = jOrder.getString("rtel");
                    order.riderPhoneAbbr = maskPhone(order.riderPhone);
                }
                else {
                    order.riderPhone = order.riderPhoneAbbr = "";
                }

                if (jOrder.has("rname")) {
                    order.riderName = jOrder.getString("rname");
                    order.riderNameAbbr = maskName(order.riderName);
                }
                else {
                    order.riderName = order.riderNameAbbr = "";
                }
                // Status is derived before filtering, so a status-5 order that has expired becomes
                // 8 and drops off tab 0.
                updateOrderStatus(order, okSpan, rvSpan);
                if (tab == 0) {
                    if (order.status == 3 ||
                            order.status == 4 ||
                            order.status == 5) {
                        list.add(order);
                    }
                    else if (order.status == 6)
                        urgeOrders.add(order);
                }
                else {
                    list.add(order);
                }
            }
            // Both groups use Order.compareTo, highest sortKey first, and urged orders always come
            // after the pending ones.
            Collections.sort(list);
            if (tab == 0 && urgeOrders.size() > 0) {
                Collections.sort(urgeOrders);
                list.addAll(urgeOrders);
            }
            // published only once every entry has been read: a bad entry leaves the last list
            orders = list;
            pendingCount = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites status, contactHidden, isTimeout and statusText from the server status and elapsed
     * seconds. Example: okSpan 7200, acceptTime 1000 and now 9000 turn status 5 into 8 with
     * deadline 8200; with rvSpan 3600, now minus deadline is 800, so isTimeout stays false and
     * contact is not hidden.
     */
    public static void updateOrderStatus(Order order, long okSpan, long rvSpan) {
        // Current time in seconds, the unit of the server timestamps.
        final long now =  (new Date()).getTime()/1000;

        if (order.status == 5) {
            // Expiry is tested before cancel and urge, so an expired order becomes 8 even when it
            // was cancelled or urged.
            if (now - order.acceptTime > okSpan) {
                order.status = 8;
                if (order.deadline == 0L)
                    order.deadline = order.acceptTime + okSpan;
            }
            else if (order.cancelTime > 0L) {
                order.status = 7;
            }
            else if (order.urgeTime > 0L) {
                order.status = 6;
            }
        }

        // Timeout is judged on status 8 before the refund override below, so a refunded order can
        // keep a timeout found here.
        boolean isTimeout = (order.status == 8 && order.deadline > 0 && now - order.deadline > rvSpan);
        // Any refund forces status 10 whatever the earlier result.
        if (order.refundCount > 0) {
            order.status = 10;
        }

        if (order.status == 10) {
            if (order.deadline == 0L)
                order.deadline = order.acceptTime + okSpan;
            if (order.deadline > 0L && now - order.deadline > rvSpan)
                isTimeout = true;
        }
        // contactHidden is never set for statuses 3 to 7
        boolean contactHidden = false;
        // Status 8 hides contact once rvSpan has passed since the deadline, status 10 once it has
        // passed since refundTime, and every other status outside 3 to 7 always hides it.
        if (order.status < 3 || order.status > 7) {
            if (order.status == 8) {
                if (order.deadline == 0L)
                    order.deadline = order.acceptTime + okSpan;
                contactHidden = (order.deadline <= 0L || now - order.deadline >= rvSpan);
            }
            else if (10 == order.status)
                contactHidden = (now - order.refundTime >= rvSpan);
            else
                contactHidden = true;
        }

        order.contactHidden = contactHidden;
        order.isTimeout  = isTimeout;
        // Throws ArrayIndexOutOfBoundsException for a status outside 0 to 10; inside loadOrderList
        // that abandons the load.
        order.statusText = statusLabels[order.status];
    }

    public static synchronized int getStatus() {
        return status;
    }

    public static synchronized void setStatus(int stat) {
        status = stat;
    }

    public static synchronized void setOrderStatus(String orderNo, int stat) {
        try {
            // Only orders registered through updateOrder are found; unknown numbers are ignored.
            Order order = ordersById.get(orderNo);
            if (order != null) {
                // The label is looked up first, so an out-of-range stat throws before status is
                // changed.
                order.statusText = statusLabels[stat];
                order.status = stat;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized int getOrderCount() {
        return orders.size();
    }

    public static synchronized Order getOrder(int pos) {
        try {
            // An out-of-range pos is logged and yields null.
            return orders.get(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized Order getOrderById(String orderNo) {
        try {
            return ordersById.get(orderNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized void clearOrders() {
        // ordersById is left intact, so orders loaded again later are reused with their parsed
        // detail.
        orders.clear();
        pendingCount = 0;
    }

    public static synchronized void updateOrder(int pos, JSONObject jsonObj) {
        try {
            Order order = orders.get(pos);
            // The order is registered only when the whole detail parsed; a failed parse can still
            // leave some fields updated.
            if (parseOrderDetail(jsonObj, order))
                ordersById.put(order.orderNo, order);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void loadShopName(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("conf.sp", Context.MODE_MULTI_PROCESS);
            // A missing key yields an empty name rather than null.
            shopName = sp.getString("shopname", "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void saveShopName(Context context) {
        try {
            SharedPreferences.Editor ed = context.getSharedPreferences("conf.sp", Context.MODE_MULTI_PROCESS).edit();
            ed.putString("shopname", shopName);
            // commit writes synchronously and returns false on failure, which is only logged.
            if (!ed.commit()) {
                Log.d("[SharedPreferences]", "commit conf failed");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void setShopName(String name) {
        shopName = name;
    }

    public static final synchronized String getShopName() {
        return shopName;
    }

    public static synchronized boolean containsOrder(String orderNo) {
        return ordersById.containsKey(orderNo);
    }

    public static synchronized Order findOrder(String orderNo) {
        return ordersById.get(orderNo);
    }

    public static synchronized void incrementPending() {
        ++pendingCount;
    }

    public static synchronized int getPendingCount() {
        return pendingCount;
    }

    /**
     * Fills the detail fields of order and returns true only when every required key was read; on
     * false, fields set before the failing key keep their new values. It takes no lock itself:
     * updateOrder calls it under the class lock, fetchOrder on a fresh Order.
     */
    public static boolean parseOrderDetail(JSONObject detailObj, Order order) {
        try {
            order.payFee        = formatCents(detailObj.getInt("payfee"));
            // tp and gp are integer cents; totalAmount shows gp, while tp only feeds the discount
            // below.
            int total           = detailObj.getInt("tp");
            int origTotal       = detailObj.getInt("gp");

            order.totalAmount   = formatCents(origTotal);

            order.boxFee        = formatCents(detailObj.getInt("boxfee"));
            order.mjFee         = formatCents(detailObj.getInt("mjfee"));
            order.discount      = formatCents(detailObj.getInt("hdyh"));

            order.deliveryFeeRaw = detailObj.getInt("psfee");
            order.deliveryFeeText = formatCents(order.deliveryFeeRaw);

            // Example: list fee 500 and detail fee 300 give formatCents(200); a smaller list fee
            // shows 0.00.
            if (order.deliveryFee >= order.deliveryFeeRaw)
                order.hdDeliveryFee  = formatCents(order.deliveryFee - order.deliveryFeeRaw);
            else
                order.hdDeliveryFee  = "0.00";

            // hasMjFee keeps its previous value when mj is absent.
            if (detailObj.has("mj"))
                order.hasMjFee = detailObj.getInt("mj") > 0;

            // Example: tp 2000, gp 2500 and feeRate 15 give (46000 - 37500) / 100 = 85 cents; a
            // zero or negative result leaves discountAmount at its previous value.
            if (feeRate < 23) {
                int discountAmount = (total * 23 - origTotal * feeRate) / 100;
                if (discountAmount > 0)
                    order.discountAmount = formatCents(discountAmount);
            }

            if (detailObj.has("note")) {
                order.note = detailObj.getString("note");
                if (order.note.isEmpty())
                    order.note = "";
            }
            else {
                order.note = "";
            }

            // cl is required; items is rebuilt from scratch, so parsing again never duplicates
            // lines.
            JSONArray jItems = detailObj.getJSONArray("cl");

            final int itemCount = jItems.length();
            order.items = new ArrayList<>();

            for (int i = 0; i < itemCount; ++i) {
                JSONObject jItem = jItems.getJSONObject(i);

                OrderItem item = new OrderItem();

                String strName = jItem.getString("name");
                // A non-empty spec is appended after a spaced dash.
                if (jItem.has("spec")) {
                    String spec = jItem.getString("spec");
                    if (spec.length() > 0) {
                        strName += " - " + spec;
                    }
                }

                item.itemName = strName;

                int cnt = jItem.getInt("num");
                // gnum is optional and defaults to 0, so every unit is then charged price.
                int gcount = jItem.has("gnum") ? jItem.getInt("gnum") : 0;
                int gprice = jItem.getInt("gprice");
                int price = jItem.getInt("price");

                // quantity keeps the ordered count before cnt is reused for the line total.
                item.quantity = String.valueOf(cnt);

                // gcount items are charged gprice, the rest price (in cents)
                cnt = (cnt - gcount) * price + gprice * gcount;

                // The total in cents is split into whole units, tenths and hundredths with
                // trailing zeros dropped: 1250 gives 12.5, 1205 gives 12.05 and 1200 gives 12.
                int jiao = cnt / 100; cnt %= 100;
                int fen  = cnt / 10;  cnt %= 10;
                StringBuilder sb = new StringBuilder();
                sb.append(jiao);
                if (cnt > 0) {
                    sb.append('.');
                    sb.append(fen);
                    sb.append(cnt);
                }
                else if (fen > 0) {
                    sb.append('.');
                    sb.append(fen);
                }

                item.amount = sb.toString();
                order.items.add(item);
            }

            Coupon coupon = null;
            
            // order.coupon changes only when cp is present; a cp without a readable id or val sets
            // it to null.
            if (detailObj.has("cp")) {
                JSONObject jCoupon = detailObj.getJSONObject("cp");
                if (jCoupon != null) {
                    try {
                        jCoupon.getInt("id");
                        int cv = jCoupon.getInt("val");
                        coupon = new Coupon();
                        coupon.value = formatCents(cv);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        coupon = null;
                    }
                }
                order.coupon = coupon;
            }

            return true;

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isToday() {
        Calendar c = Calendar.getInstance();
        if (c.get(Calendar.DAY_OF_MONTH) != day)
            return false;
        // Calendar.MONTH is 0-based, hence the +1 before comparing with the 1-based month.
        if (c.get(Calendar.MONTH)+1 != month)
            return false;
        return c.get(Calendar.YEAR) == year;
    }

    public synchronized static int indexOfOrder(String num) {
        try {
            int orderCount = orders.size();
            // Linear scan by exact string match; -1 when nothing matches.
            for (int i = 0; i < orderCount; ++i) {
                if (orders.get(i).orderNo.compareTo(num) == 0) {
                    return i;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static Order fetchOrder(String orderNo) {
        try {
            Order order = OrderManager.getOrderById(orderNo);
            // A registered order whose listed display fields are all non-empty is returned as it
            // is, with no network request.
            boolean isXpOrder = !(order == null || order.deviceIndex.length() == 0 || order.createTime.length() == 0 ||order.address.length() == 0 || order.phoneAbbr.length() == 0 || order.customerNameAbbr.length() == 0);

            if (isXpOrder) {
                return order;
            }

            JSONObject jArg = new JSONObject();
            jArg.put("did", orderNo);

            final String URL_ORDER_DETAIL = "https://api.example/s/aph/order/print";
            // The first request fetches the header fields; a nonzero code ends with null.
            String response = NetworkUtils.httpPost(URL_ORDER_DETAIL, jArg.toString());

            JSONObject jResult = new JSONObject(response);
            final int errcode = jResult.getInt("code");

            if (errcode != 0) {
                return null;
            }

            // The result is a new Order and is not added to ordersById here.
            order = new Order();
            order.deviceIndex    = jResult.getString("didx");
            order.createTime     = jResult.getString("ct");
            order.address        = jResult.getString("addr") + jResult.getString("door");

            order.phone          = jResult.getString("tel");
            order.customerName   = jResult.getString("name");
            order.phoneAbbr      = maskPhone(order.phone);
            order.customerNameAbbr = maskName(order.customerName);

            final String URL_ORDER_CONTENT = "https://storage.example/d/" + orderNo;

            // The second request fetches the detail JSON keyed by order number; null is returned
            // if it fails to parse.
            response = NetworkUtils.httpGet(URL_ORDER_CONTENT);

            JSONObject jOrder = new JSONObject(response);
            if (parseOrderDetail(jOrder, order))
                return order;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void markPrinted(String orderNo) {
        try {
            final String URL_ORDER_PRINTED = "https://api.example/s/aph/printed";

            JSONObject jArg = new JSONObject();
            jArg.put("did", orderNo);
            // The response is ignored and failures are only logged, so callers cannot tell whether
            // the server recorded the print.
            NetworkUtils.httpPost(URL_ORDER_PRINTED, jArg.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
