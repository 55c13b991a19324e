/*
 * Stand-in for the cloud-storage SDK's upload result (the SDK is not served here).
 */
package com.tencent.cos.xml.model.object;

public class PutObjectResult {
    public int httpCode;
}
