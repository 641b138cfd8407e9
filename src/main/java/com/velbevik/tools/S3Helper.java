package com.velbevik.tools;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.velbevik.config.AwsConfig;

/**
 * The S3 client of the app. No keys ship with the build: they are read from the settings
 * "aws_access_key" and "aws_secret_key", and without them there is no client.
 */
public final class S3Helper {

    /** Built once by its first user and shared. */
    public static TransferUtility transferUtility;

    private S3Helper() {
    }

    /** Null when the settings hold no credentials. */
    public static AmazonS3 getS3Client(Context context) {
        AppPreferences settings = AppPreferences.getInstance(context);
        String accessKey = settings.getString("aws_access_key", "");
        String secretKey = settings.getString("aws_secret_key", "");
        if (StringUtils.isEmpty(accessKey) || StringUtils.isEmpty(secretKey)) {
            return null;
        }
        return new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey), Region.getRegion(AwsConfig.region));
    }
}
