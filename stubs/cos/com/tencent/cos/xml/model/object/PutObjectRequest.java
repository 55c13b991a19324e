/*
 * Stand-in for the cloud-storage SDK's upload request (the SDK is not served here).
 */
package com.tencent.cos.xml.model.object;

public class PutObjectRequest {
    public final String bucket;
    public final String key;
    public final byte[] data;

    public PutObjectRequest(String bucket, String key, byte[] data) {
        this.bucket = bucket;
        this.key = key;
        this.data = data;
    }
}
