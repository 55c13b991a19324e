// Stand-in for the shop server (API host, order storage, goods storage, image and update hosts),
// which cannot be had. The app's URLs are rewritten to http://127.0.0.1:PORT + the same path, so
// this one server answers for every host. Started by the README's start (stubs.AppLauncher, on the
// port of -Dhds.server) and by the tests. State lives in memory, loaded from
// stubs/server/shop.json. Uses only the JDK and org.json (from android-all on the test class path).
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final SecureRandom RND = new SecureRandom();

    /** One order: its day (yyyymmdd), the summary the list returns and the detail /d/ returns. */
    private static final class Order {
        final int dt; final JSONObject sum, det;
        Order(int dt, JSONObject sum, JSONObject det) { this.dt = dt; this.sum = sum; this.det = det; }
    }

    /** Temporary cloud-storage credentials handed out by /s/aph/cos/key. */
    private static final class Cred {
        final String id, key, token; final long start; long expire;
        Cred(String id, String key, String token, long start, long expire) {
            this.id = id; this.key = key; this.token = token; this.start = start; this.expire = expire;
        }
    }

    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private HttpServer http;
    private ExecutorService pool;
    private String shopId, shopName, apkPath;
    private int shopStatus, okhour, rvhour, rate, newestVer;
    private JSONObject goods;
    private final Map<String, String> phones = new HashMap<>();        // tel -> shop id
    private final Map<String, String> sentCodes = new HashMap<>();     // tel -> last code sent
    private final Map<String, String> validCodes = new HashMap<>();    // tel -> code not yet used
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Order> orders = new TreeMap<>();        // by did
    private final Set<String> queue = new LinkedHashSet<>();          // dids awaiting print
    private final Map<String, Cred> creds = new HashMap<>();           // by id
    private final Map<String, byte[]> images = new HashMap<>();

    // ---------------------------------------------------------------- public API

    public static ShopServer start(int port) throws IOException {
        return start(port, new File("stubs/server/shop.json"));
    }

    public static ShopServer start(int port, File data) throws IOException {
        ShopServer s = new ShopServer();
        s.load(data);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public synchronized String lastCode(String tel) { return sentCodes.get(tel); }

    /** Summary keys plus "dt" (yyyymmdd) and "detail" (the /d/ document); a copy. */
    public synchronized JSONObject order(String did) {
        Order o = orders.get(did);
        if (o == null) return null;
        try {
            return copy(o.sum).put("dt", o.dt).put("detail", copy(o.det));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The order numbers of one day (yyyymmdd), ascending. */
    public synchronized List<String> orderIds(int dt) {
        List<String> ids = new ArrayList<>();
        for (Order o : orders.values()) if (o.dt == dt) ids.add(o.sum.optString("did"));
        return ids;
    }

    public synchronized JSONObject goodsDocument() { return copy(goods); }

    public synchronized List<String> printQueue() { return new ArrayList<>(queue); }

    /** What another device or the delivery does to an order: gives it a new status. */
    public synchronized void setStatus(String did, int status) throws JSONException { orders.get(did).sum.put("status", status); }

    /** How long the temporary credentials it hands out stay valid; below 0 they come already expired. */
    public volatile long credentialSeconds = 1800;

    // ---------------------------------------------------------------- data file

    private void load(File f) throws IOException {
        try {
            JSONObject d = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JSONObject s = d.getJSONObject("shop");
            shopId = s.getString("id"); shopName = s.getString("name"); shopStatus = s.getInt("status");
            okhour = s.getInt("okhour"); rvhour = s.getInt("rvhour"); rate = s.getInt("rate");
            newestVer = d.getJSONObject("update").getInt("versionCode");
            apkPath = d.getJSONObject("update").getString("apk");
            JSONObject ph = d.getJSONObject("phones");
            for (Iterator<String> it = ph.keys(); it.hasNext(); ) { String tel = it.next(); phones.put(tel, ph.getString(tel)); }
            goods = d.getJSONObject("goods");
            JSONArray os = d.getJSONArray("orders");
            for (int i = 0; i < os.length(); i++) loadOrder(os.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("bad data file " + f + ": " + e.getMessage(), e);
        }
    }

    private void loadOrder(JSONObject o) throws JSONException {
        LocalDate today = LocalDate.now();
        LocalDate day = today.plusDays(o.optInt("dayOffset"));
        if (o.has("monthOffset")) {
            LocalDate m = today.plusMonths(o.getInt("monthOffset"));
            day = m.withDayOfMonth(Math.min(o.getInt("dom"), m.lengthOfMonth()));
        }
        // times are minutes before the same time of day on the order's day
        long base = day.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toEpochSecond();
        int dt = day.getYear() * 10000 + day.getMonthValue() * 100 + day.getDayOfMonth();
        int seq = o.getInt("seq");
        String did = String.format("%d%02d%02d%04d", day.getYear() % 10, day.getMonthValue(), day.getDayOfMonth(), seq);
        if (orders.containsKey(did)) throw new JSONException("duplicate order " + did);

        JSONArray cl = new JSONArray(), items = o.getJSONArray("items");
        int gp = 0, tp = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            int num = it.getInt("num"), price = it.getInt("price"), gnum = it.optInt("gnum"), gprice = it.optInt("gprice", price);
            gp += num * price;
            tp += (num - gnum) * price + gnum * gprice;
            JSONObject c = new JSONObject().put("name", it.getString("name"));
            if (it.has("spec")) c.put("spec", it.getString("spec"));
            c.put("num", num);
            if (gnum > 0) c.put("gnum", gnum);
            cl.put(c.put("gprice", gprice).put("price", price));
        }
        int boxfee = o.optInt("boxfee"), psfee = o.optInt("psfee"), mjfee = o.optInt("mjfee"), hdyh = o.optInt("hdyh");
        JSONObject cp = o.optJSONObject("coupon");
        int cpval = cp == null ? 0 : cp.getInt("val");
        int payfee = Math.max(0, tp + boxfee + psfee - mjfee - hdyh - cpval);
        JSONObject det = new JSONObject().put("payfee", payfee).put("tp", tp).put("gp", gp).put("boxfee", boxfee)
                .put("mjfee", mjfee).put("hdyh", hdyh).put("psfee", psfee);
        if (mjfee > 0) det.put("mj", 1);
        if (o.has("note")) det.put("note", o.getString("note"));
        det.put("cl", cl);
        if (cp != null) det.put("cp", new JSONObject().put("id", cp.getInt("id")).put("val", cpval));

        int status = o.getInt("status");
        int spfee = tp * rate / 100;                                   // platform service fee
        long created = base - o.getLong("ageMin") * 60, at = minutes(o, "atMin", base);
        LocalDateTime ct = LocalDateTime.ofInstant(Instant.ofEpochSecond(created), ZoneId.systemDefault());
        long dl = minutes(o, "dlMin", base);
        if (dl == 0 && status == 8 && at > 0) dl = at + okhour * 3600L;
        JSONObject sum = new JSONObject().put("did", did).put("status", status).put("didx", String.valueOf(seq))
                .put("xpok", o.optInt("xpok")).put("spnet", tp + boxfee - mjfee - hdyh - spfee)
                .put("tk", status == 10 ? payfee : 0).put("spfee", spfee).put("psfee", o.optInt("platformPs", psfee))
                .put("psfeebt", o.optInt("psfeebt"))
                .put("ct", ct.format(DateTimeFormatter.ofPattern(ct.toLocalDate().equals(day) ? "HH:mm" : "MM-dd HH:mm")))
                .put("pt", minutes(o, "ptMin", base)).put("tt", minutes(o, "ttMin", base)).put("at", at)
                .put("ut", minutes(o, "utMin", base)).put("xt", minutes(o, "xtMin", base)).put("dl", dl)
                .put("addr", o.getString("addr")).put("door", o.getString("door"))
                .put("tel", o.getString("tel")).put("name", o.getString("name"));
        JSONObject rider = o.optJSONObject("rider");
        if (rider != null) sum.put("rtel", rider.getString("tel")).put("rname", rider.getString("name"));
        orders.put(did, new Order(dt, sum, det));
        if (status == 3 && sum.getInt("xpok") == 0 && day.equals(today)) queue.add(did);
    }

    private static long minutes(JSONObject o, String key, long base) throws JSONException {
        return o.has(key) ? base - o.getLong(key) * 60 : 0;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Reply r;
        try {
            r = route(m, path, ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
        } catch (JSONException e) {
            r = json(400, obj("code", 400, "desc", "bad request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, obj("code", 500, "desc", String.valueOf(e)));
        }
        System.out.println("[shop] " + m + " " + ex.getRequestURI() + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private synchronized Reply route(String m, String path, Headers h, byte[] body) throws Exception {
        if (path.startsWith("/s/aph/")) return api(m, path.substring(7), h.getFirst("Sid"), body);
        if (path.equals("/s/" + shopId + "fl")) {
            return m.equals("PUT") ? putGoods(path, h, body) : json(200, goods);
        }
        if (!m.equals("GET")) return text(404, "not found");
        if (path.startsWith("/d/")) {
            Order o = orders.get(path.substring(3));
            return o == null ? text(404, "no such order") : json(200, o.det);
        }
        if (path.startsWith("/p/n/")) return image(path.substring(5));
        if (path.equals(apkPath)) {
            byte[] b = ("PK\u0003\u0004 fake apk of versionCode " + newestVer + " from the shop server stand-in\n").getBytes(StandardCharsets.UTF_8);
            return new Reply(200, "application/vnd.android.package-archive", b);
        }
        return text(404, "not found");
    }

    private Reply api(String m, String name, String sid, byte[] body) throws Exception {
        JSONObject a = m.equals("POST") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        switch (name) {
            case "vc": return vc(a.getString("tel"));
            case "login": return login(a.getString("tel"), a.optString("vc"));
            case "check/update":
                return ok(newestVer > a.getInt("ver")
                        ? obj("code", 0, "url", "https://dl.example" + apkPath, "ver", String.valueOf(newestVer))
                        : obj("code", 1));
            default:
        }
        if (sid == null || !sessions.contains(sid)) return ok(obj("code", 401));
        switch (name) {
            case "shop/name": return ok(obj("code", 0, "name", shopName));
            case "shop/status": return ok(obj("code", 0, "status", shopStatus));
            case "shop/sync": return ok(obj("code", 0));
            case "shop/switch": {
                int st = a.getInt("status");
                if (st != 1 && st != 2) return ok(obj("code", 1, "desc", "无效的状态"));
                shopStatus = st;
                return ok(obj("code", 0));
            }
            case "order/list": return orderList(a.getInt("dt"));
            case "shop/account": return account(a.getInt("cym"));
            case "list": return ok(obj("code", 0, "dids", new JSONArray(queue)));
            case "clear/xp": queue.clear(); return ok(obj("code", 0));
            case "cos/key": return cosKey();
            default:
        }
        // the rest act on one order
        Order o = orders.get(a.getString("did"));
        if (o == null) return ok(obj("code", 1, "desc", "订单不存在"));
        JSONObject s = o.sum;
        switch (name) {
            case "recv":
                if (s.getInt("status") != 3) return ok(obj("code", 1, "desc", "订单状态已变更，无法接单"));
                s.put("status", 4).put("at", now());
                return ok(obj("code", 0));
            case "tk": {
                int st = s.getInt("status");
                if (st == 10) return ok(obj("code", 1, "desc", "订单已退款"));
                if (st == 8 || st == 5 && now() - s.getLong("at") > okhour * 3600L) return ok(obj("code", 2));
                s.put("status", 10).put("tk", o.det.getInt("payfee")).put("tt", now());
                queue.remove(s.getString("did"));
                return ok(obj("code", 0));
            }
            case "xp":
                if (s.getInt("xpok") == 0) queue.add(s.getString("did"));
                return ok(obj("code", 0));
            case "printed":
                s.put("xpok", 1);
                if (s.getInt("status") == 3) s.put("status", 4).put("at", now());   // printing a new order accepts it
                queue.remove(s.getString("did"));
                return ok(obj("code", 0));
            case "order/print":
                return ok(obj("code", 0, "didx", s.get("didx"), "ct", s.get("ct"), "addr", s.get("addr"),
                        "door", s.get("door"), "tel", s.get("tel"), "name", s.get("name")));
            default:
                return text(404, "not found");
        }
    }

    private Reply vc(String tel) throws JSONException {
        if (!phones.containsKey(tel)) return ok(obj("code", 2));
        String code = String.format("%06d", RND.nextInt(1000000));
        sentCodes.put(tel, code);
        validCodes.put(tel, code);
        System.out.println("SMS to " + tel + ": " + code);
        return ok(obj("code", 0));
    }

    private Reply login(String tel, String vc) throws JSONException {
        String code = validCodes.get(tel);
        if (code == null || !code.equals(vc) || !phones.containsKey(tel)) return ok(obj("code", 1));
        validCodes.remove(tel);                                        // a code logs in once
        String ss = hex(16);
        sessions.add(ss);
        return ok(obj("code", 0, "ss", ss, "shopid", phones.get(tel)));
    }

    private Reply orderList(int dt) throws JSONException {
        JSONArray list = new JSONArray();
        List<Order> day = new ArrayList<>();
        for (Order o : orders.values()) if (o.dt == dt) day.add(o);
        for (int i = day.size() - 1; i >= 0; i--) list.put(day.get(i).sum);   // newest first
        return ok(obj("code", 0, "status", shopStatus, "okhour", okhour, "rvhour", rvhour, "rate", rate, "list", list));
    }

    private Reply account(int cym) throws JSONException {
        long co = 0;
        for (Order o : orders.values())
            if (o.dt / 100 == cym && o.sum.getInt("status") != 10) co += o.sum.getInt("spnet");
        return ok(obj("code", 0, "co", co));
    }

    private Reply cosKey() throws JSONException {
        long start = now();
        Cred c = new Cred("AKID" + hex(16), hex(20), hex(24), start, start + credentialSeconds);
        creds.put(c.id, c);
        return ok(obj("code", 0, "bucket", "hds-1250000000", "region", "ap-guangzhou", "id", c.id, "key", c.key,
                "token", c.token, "start", c.start, "expire", c.expire));
    }

    /** The cloud-storage upload of the goods document, signed with temporary credentials. */
    private Reply putGoods(String path, Headers h, byte[] body) throws Exception {
        String auth = h.getFirst("Authorization"), token = h.getFirst("x-cos-security-token");
        if (auth == null || token == null) return text(403, "missing Authorization or x-cos-security-token");
        Map<String, String> p = new HashMap<>();
        for (String kv : auth.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
        Cred c = creds.get(p.get("q-ak"));
        if (c == null) return text(403, "unknown q-ak");
        if (!c.token.equals(token)) return text(403, "security token does not match");
        if (now() > c.expire) return text(403, "credentials expired");
        String signTime = c.start + ";" + c.expire;
        if (!signTime.equals(p.get("q-sign-time"))) return text(403, "q-sign-time must be " + signTime);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(c.key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String want = toHex(mac.doFinal(("put\n" + path + "\n" + signTime).getBytes(StandardCharsets.UTF_8)));
        if (!want.equalsIgnoreCase(String.valueOf(p.get("q-signature"))))
            return text(403, "the signature does not match");
        JSONObject doc;
        try {
            doc = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return text(400, "body is not a JSON document");
        }
        goods = doc;
        images.clear();
        return text(200, "");
    }

    private Reply image(String img) throws IOException {
        JSONObject g = goods.optJSONObject("g");
        boolean known = false;
        if (g != null)
            for (Iterator<String> it = g.keys(); it.hasNext(); ) {
                JSONObject item = g.optJSONObject(it.next());
                if (item != null && img.equals(item.optString("img"))) known = true;
            }
        if (!known) return text(404, "no such image");
        byte[] png = images.get(img);
        if (png == null) {
            BufferedImage bi = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D gr = bi.createGraphics();
            gr.setColor(new Color(0x404040 | (img.hashCode() & 0xBFBFBF)));
            gr.fillRect(0, 0, 48, 48);
            gr.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", out);
            images.put(img, png = out.toByteArray());
        }
        return new Reply(200, "image/png", png);
    }

    // ---------------------------------------------------------------- helpers

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return toHex(b); }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static Reply ok(JSONObject o) { return json(200, o); }

    private static Reply json(int status, JSONObject o) {
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String s) {
        return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
}
