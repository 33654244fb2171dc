/*
 * Stand-in for S3ObjectSummary of the AWS SDK for Android (aws-android-sdk-s3): one object of a bucket
 * listing. Only the members the app calls, and the setter AmazonS3Client fills it with.
 */
package com.amazonaws.services.s3.model;

public class S3ObjectSummary {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
