/*
 * Uploads byte data to Tencent Cloud Object Storage. initService fetches a JSON document with the
 * bucket, region, key id, secret key, session token and validity times, then builds an HTTPS
 * CosXmlService from it. upload then puts the bytes under a key built from the shop id.
 * initService must run first: if it failed, service stays null and upload returns false from its
 * catch.
 */
package app.upload;

import android.content.Context;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectResult;

import org.json.JSONObject;

import app.network.util.NetworkUtils;
import app.settings.AppSettings;

public class CosUploader {
    public CosXmlService service;
    public String bucket;

    public void initService(Context ctx) {
        try {
            String response = NetworkUtils.httpGet("https://shop-api.example/s/aph/cos/key");
            JSONObject root = new JSONObject(response);

            bucket = root.getString("bucket");
            String region = root.getString("region");
            String ak = root.getString("id");
            String sk = root.getString("key");
            String token = root.getString("token");
            long expiredTime = root.getLong("expire");
            // Every one of these fields is required; a missing one throws before service is built,
            // leaving service unchanged.
            long startTime = root.getLong("start");

            // Setup config
            CosXmlServiceConfig config = new CosXmlServiceConfig.Builder()
                    .setRegion(region)
                    .isHttps(true).builder();

            // Create credential
            CosCredentials cosCredentials = new CosCredentials(ak, sk, token, expiredTime, startTime);
            service = new CosXmlService(ctx, config, cosCredentials);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean upload(byte[] data) {
        try {
            // The key depends only on the shop id, so every upload for one shop goes to the same
            // object key.
            String key = "/s/"+ AppSettings.getShopId()+"fl";
            PutObjectRequest putObjRequest = new PutObjectRequest(bucket, key, data);
            PutObjectResult putObjResult = service.putObject(putObjRequest);
            // Only HTTP 200 counts as success; any other code or any exception gives false.
            return putObjResult.httpCode == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
