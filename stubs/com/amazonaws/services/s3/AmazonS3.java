/*
 * Stand-in for the AmazonS3 interface of the AWS SDK for Android (aws-android-sdk-s3), whose servers
 * can't be reached here; AmazonS3Client is its local-folder implementation. Only the members the app
 * calls.
 */
package com.amazonaws.services.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.ObjectListing;

public interface AmazonS3 {

    void setRegion(Region region);

    ObjectListing listObjects(String bucketName);

    ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing);
}
