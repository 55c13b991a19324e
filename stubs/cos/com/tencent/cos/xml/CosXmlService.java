/*
 * Stand-in for the cloud-storage SDK's service (the SDK is not served here). putObject really
 * uploads: an HTTP PUT of the bytes to https://<bucket>.cos.<region>.myqcloud.com<key>, signed
 * with the temporary credentials (HMAC-SHA1 of "put\n<key>\n<start>;<expire>" with the secret
 * key). Like the app's NetworkUtils, the "hds.server" system property sends it to that server
 * instead, keeping the path.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CosXmlService {
    /** Temporary credentials handed to the service. */
    public interface Credentials {
        String getSecretId();

        String getSecretKey();

        String getToken();

        long getStartTime();

        long getExpireTime();
    }

    public final CosXmlServiceConfig config;
    public final Credentials credentials;

    public CosXmlService(Context context, CosXmlServiceConfig config, Credentials credentials) {
        this.config = config;
        this.credentials = credentials;
    }

    public PutObjectResult putObject(PutObjectRequest request) throws IOException {
        String server = System.getProperty("hds.server", "");
        String base = server.length() > 0 ? server
                : (config.https ? "https://" : "http://") + request.bucket + ".cos." + config.region + ".myqcloud.com";
        HttpURLConnection conn = (HttpURLConnection) new URL(base + request.key).openConnection();
        String signTime = credentials.getStartTime() + ";" + credentials.getExpireTime();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("Authorization", "q-ak=" + credentials.getSecretId() + "&q-sign-time=" + signTime
                + "&q-signature=" + hmacSha1(credentials.getSecretKey(), "put\n" + request.key + "\n" + signTime));
        conn.setRequestProperty("x-cos-security-token", credentials.getToken());
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.data);
        }
        PutObjectResult result = new PutObjectResult();
        // The server's status is returned as it is, with no exception for an error status. This is
        // unlike the SDK's putObject, which throws a service exception when an upload fails.
        result.httpCode = conn.getResponseCode();
        conn.disconnect();
        return result;
    }

    static String hmacSha1(String key, String text) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
