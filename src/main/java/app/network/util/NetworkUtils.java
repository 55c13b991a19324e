package app.network.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.settings.AppSettings;

import f.a0;
import f.c0;
import f.d0;
import f.e0;
import f.e_2;
import f.f_2;
import f.y;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    public final static y JSON_TYPE = y.a("application/json; charset=utf-8");

    public static String httpPost(String url,String data) {
        try {
            a0 client = new a0();
            d0 body = d0.a(NetworkUtils.JSON_TYPE, data);
            c0.a_2 reqBuilder = new c0.a_2();
            reqBuilder = reqBuilder.a("POST", body);
            reqBuilder = reqBuilder.b(url);
            // Every request sends the current session value from AppSettings.getSession() in a
            // "Sid" header.
            reqBuilder = reqBuilder.a("Sid", AppSettings.getSession());
            e_2 call = client.a(reqBuilder.a());
            e0 res = ((f.k0.g.e_2) call).b();
            // Returns "" on any exception, so callers cannot tell a failure from an empty response
            // body.
            return res.h.d();
        } catch (Exception e) {
            Log.d("httpPost",e.getMessage());
        }
        return "";
    }

    public static String httpGet(String url) {
        try {
            a0 client = new a0();
            c0.a_2 reqBuilder = new c0.a_2();
            reqBuilder = reqBuilder.b(url);
            reqBuilder = reqBuilder.a("Sid", AppSettings.getSession());
            e_2 call = client.a(reqBuilder.a());
            e0 res = ((f.k0.g.e_2) call).b();
            return res.h.d();
        } catch (Exception e) {
            Log.d("httpGet", e.getMessage());
        }
        return "";
    }

    /**
     * Minor and patch must stay within 0..99 or they overlap the next field; for example, 1, 2, 3
     * gives 10203.
     */
    public static int toVersionCode(int major,int minor,int patch) {
        return major*10000+minor*100+patch;
    }

    // turns a code like 120 into "1.20"
    public static String toVersionName(int versionCode) {
        int c = versionCode/100, b=versionCode/10, a = versionCode;
        // Only the last two digits are placed after the dot, so 345 gives "3.45".
        return c + "." + b%10 + a%10;
    }

    /**
     * Keeps the first and last characters: "Alice" gives "A***e", "Bo" gives "B*", and "" stays
     * "". Null throws.
     */
    public static String maskName(String name) {
        int len = name.length();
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

    public static void makePhoneCall(Context context, String phone) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phone);
            intent.setData(data);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d("makePhoneCall",e.getMessage());
        }
    }

    public interface DownloadCallback {
    }

    public static void downloadFile(String url, File dir, String file, final DownloadCallback callback) {
        try {
            final File fl = new File(dir, file);
            // An existing file is reused as it is and its path is reported without any request.
            if(fl.exists()) {
                String path = fl.getAbsolutePath();
                ((PathCallback)callback).onPath(path);
                return;
            }

            a0 client = new a0();
            c0.a_2 reqBuilder = new c0.a_2();
            reqBuilder = reqBuilder.b(url);
            reqBuilder = reqBuilder.a("Sid", AppSettings.getSession());
            e_2 call = client.a(reqBuilder.a());

            ((f.k0.g.e_2) call).a(new f_2() {
                @Override
                public void a(e_2 call, IOException e) {
                    ((PathCallback)callback).onPath("");
                }

                @Override
                public void a(e_2 call, e0 response) {
                    if (!response.a()) {
                        ((PathCallback)callback).onPath("");
                        return;
                    }

                    InputStream is = null;
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(fl);
                        is = response.h.c().o();
                        byte[] buff = new byte[0x66];
                        int len;
                        while((len=is.read(buff))!=-1)
                            os.write(buff, 0, len);

                        is.close();
                        os.flush();
                        os.close();

                        String path = fl.getAbsolutePath();
                        ((PathCallback)callback).onPath(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing again here releases the streams if the copy throws partway. A
                        // second close of the FileOutputStream after success has no effect.
                        try {
                            if(os!=null) os.close();
                            if(is!=null) is.close();
                        }catch (Exception e) {}
                    }
                }
            });
        } catch (Exception e) {
            Log.d("ERROR",e.getMessage());
        }
    }

    public static boolean deleteFile(File directory, String file) {
        try {
            File fl = new File(directory, file);
            // A missing file also yields true.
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
            // Uses zero-based indexes, so "13812345678" gives "138****5678". Strings of three
            // characters or fewer are returned unchanged.
            if(i>=3 && i<=6) buffer.append('*');
            else buffer.append(ch);
        }
        return buffer.toString();
    }

    public static Bitmap fetchBitmap(String url) {
        InputStream in = null;
        try {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)obj.openConnection();
            // Both timeouts are 3 seconds. Any failure, or a stream BitmapFactory cannot decode,
            // yields null.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setUseCaches(true);
            conn.connect();
            in = conn.getInputStream();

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
