package com.velbevik.tools;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;

/**
 * Puts one file on the CDN bucket under the given key.
 */
public final class S3Uploader {

    private S3Uploader() {
    }

    /**
     * Returns null when the upload could not be made, for example when no credentials are set;
     * a null acl keeps the bucket's default.
     */
    public static PutObjectResult upload(String bucket, String key, File file, CannedAccessControlList acl, Context context) {
        AmazonS3 client = S3Helper.getS3Client(context.getApplicationContext());
        if (client == null) {
            return null;
        }
        PutObjectRequest request = new PutObjectRequest(bucket, key, file);
        if (acl != null) {
            request.setCannedAcl(acl);
        }
        return client.putObject(request);
    }
}
