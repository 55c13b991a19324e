/*
 * Holds one set of temporary credentials, fixed at construction, and exposes them through the
 * getters of CosXmlService.Credentials. The times are stored exactly as passed in; nothing here
 * converts their unit or checks that the start comes before the expiry, so callers must build the
 * object with consistent values.
 */
package app.upload;

import com.tencent.cos.xml.CosXmlService;

/**
 * The temporary cloud-storage credentials that the server hands out at /s/aph/cos/key.
 */
public class CosCredentials implements CosXmlService.Credentials {
    public final String secretId;
    public final String secretKey;
    public final String token;
    public final long expireTime;
    public final long startTime;

    public CosCredentials(String secretId, String secretKey, String token, long expireTime, long startTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.token = token;
        this.expireTime = expireTime;
        this.startTime = startTime;
    }

    public String getSecretId() { return secretId; }

    public String getSecretKey() { return secretKey; }

    public String getToken() { return token; }

    public long getStartTime() { return startTime; }

    public long getExpireTime() { return expireTime; }
}
