/*
 * Stand-in for ObjectListing of the AWS SDK for Android (aws-android-sdk-s3): one batch of a bucket
 * listing made by AmazonS3Client. Only the members the app calls, and those AmazonS3Client uses to
 * fill it and to go on to the next batch.
 */
package com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectListing {

    private final List<S3ObjectSummary> objectSummaries = new ArrayList<S3ObjectSummary>();
    private String bucketName;
    private String nextMarker;
    private boolean truncated;

    public List<S3ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getNextMarker() {
        return nextMarker;
    }

    public void setNextMarker(String nextMarker) {
        this.nextMarker = nextMarker;
    }
}
