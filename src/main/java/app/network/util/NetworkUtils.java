/*
 * Static helpers for HTTP access and small text formatting in an Android app. Every network method
 * passes its URL through route, which sends the request to the host in the "hds.server" system
 * property when that is set. The OkHttp-based calls also attach the current AppSettings session as
 * a "Sid" header. httpGet and httpPost block the calling thread. downloadFile reuses a file
 * already on disk or fetches it in the background and reports through DownloadCallback.
 * fetchBitmap decodes an image over HttpURLConnection, and the remaining methods mask names and
 * phone numbers, format cents, pack dates into integers and open the dialer.
 */
package app.network.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.settings.AppSettings;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    public final static MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    // "hds.server" (e.g. http://127.0.0.1:18080): when set, every request keeps its path and goes there
    public final static String SERVER = System.getProperty("hds.server", "");

    public static String route(String url) {
        if (SERVER.length() == 0) return url;
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return SERVER + (path < 0 ? "/" : url.substring(path));
    }

    /**
     * Runs synchronously on a fresh client and returns the body text even for non-2xx statuses;
     * any exception is logged and yields "", so callers cannot tell a failure from an empty body.
     */
    public static String httpPost(String url,String data) {
        try {
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(NetworkUtils.JSON_TYPE, data);
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder = reqBuilder.method("POST", body);
            reqBuilder = reqBuilder.url(route(url));
            reqBuilder = reqBuilder.header("Sid", AppSettings.getSession());
            Call call = client.newCall(reqBuilder.build());
            Response res = call.execute();
            return res.body().string();
        } catch (Exception e) {
            Log.d("httpPost",e.getMessage());
        }
        return "";
    }

    /**
     * Same flow as httpPost without a body: it blocks the caller, returns the raw body on any
     * status, and returns "" after logging any exception.
     */
    public static String httpGet(String url) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder = reqBuilder.url(route(url));
            reqBuilder = reqBuilder.header("Sid", AppSettings.getSession());
            Call call = client.newCall(reqBuilder.build());
            Response res = call.execute();
            return res.body().string();
        } catch (Exception e) {
            Log.d("httpGet", e.getMessage());
        }
        return "";
    }

    /**
     * Month and day must stay within 0..99 or they overlap the next field; for example, 2024, 5, 3
     * gives 20240503.
     */
    public static int toDateNumber(int year,int month,int day) {
        return year*10000+month*100+day;
    }

    // turns an amount in cents like 120 into "1.20"
    public static String formatCents(int cents) {
        // Trace for 120: c is 1, b is 12 so b%10 is 2, and a%10 is 0, giving "1.20"; for 5 it
        // gives "0.05".
        int c = cents/100, b=cents/10, a = cents;
        return c + "." + b%10 + a%10;
    }

    public static String maskName(String name) {
        int len = name.length();
        // Names of one character stay visible; an empty name skips every branch and the loop,
        // returning "".
        if(len==1) return name;
        StringBuilder buffer = new StringBuilder();
        if(len==2) {
            buffer.append(name.charAt(0)).append('*');
            return buffer.toString();
        }
        char ch;
        for(int i=0;i<len;i++) {
            ch = name.charAt(i);
            if(i==0 || i==len-1) buffer.append(ch);
            else buffer.append('*');
        }
        return buffer.toString();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call; a
     * failure to start the activity is logged and swallowed.
     */
    public static void makePhoneCall(Context context, String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phone);
            intent.setData(data);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("makePhoneCall",e.getMessage());
        }
    }

    public interface DownloadCallback {
        void onDownloaded(String path);
    }

    public static void downloadFile(String url, File dir, String file, final DownloadCallback callback) {
        try {
            final File fl = new File(dir, file);
            // An existing file counts as already downloaded, and the callback then runs
            // synchronously on the caller's thread with no network request.
            if(fl.exists()) {
                String path = fl.getAbsolutePath();
                callback.onDownloaded(path);
                return;
            }

            OkHttpClient client = new OkHttpClient();
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder = reqBuilder.url(route(url));
            reqBuilder = reqBuilder.header("Sid", AppSettings.getSession());
            Call call = client.newCall(reqBuilder.build());

            // The callback fires later on OkHttp's worker thread, where an empty path signals any
            // failure.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onDownloaded("");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        // Closing the unsuccessful response releases its connection before failure
                        // is reported.
                        response.close();
                        callback.onDownloaded("");
                        return;
                    }

                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(fl);
                        is = response.body().byteStream();
                        byte[] buff = new byte[0x66];
                        int len;
                        while((len=is.read(buff))!=-1)
                            os.write(buff, 0, len);

                        is.close();
                        os.flush();
                        os.close();

                        String path = fl.getAbsolutePath();
                        callback.onDownloaded(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // a part of the file is no download: it goes, and the caller hears of the failure
                        fl.delete();
                        callback.onDownloaded("");
                    } finally {
                        try {
                            if(os!=null) os.close();
                            if(is!=null) is.close();
                        }catch (Exception e) {}
                    }
                }
            });
        } catch (Exception e) {
            // Errors thrown before enqueue are only logged, and the callback is not invoked in
            // that case.
            Log.d("ERROR",e.getMessage());
        }
    }

    public static boolean deleteFile(File directory, String file) {
        try {
            File fl = new File(directory, file);
            fl.delete();
            return true;
        } catch (Exception e) {}
        return false;
    }

    // hides the characters at positions 3 to 6
    public static String maskPhone(String phone) {
        char ch;
        int len = phone.length();
        StringBuilder buffer = new StringBuilder();
        for(int i=0;i<len;i++) {
            ch = phone.charAt(i);
            // Input shorter than four characters comes back unchanged; "13812345678" becomes
            // "138****5678".
            if(i>=3 && i<=6) buffer.append('*');
            else buffer.append(ch);
        }
        return buffer.toString();
    }

    public static Bitmap fetchBitmap(String url) {
        InputStream in = null;
        try {
            URL obj = new URL(route(url));
            HttpURLConnection conn = (HttpURLConnection)obj.openConnection();
            // Both timeouts are three seconds, and no "Sid" header is sent on this path.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setUseCaches(true);
            conn.connect();
            in = conn.getInputStream();

            // decodeStream gives null when the data is not an image, so null means either that or
            // a caught exception.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(in!=null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
