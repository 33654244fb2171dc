/*
 * Stand-in for AmazonS3Client of the AWS SDK for Android (aws-android-sdk-s3), whose servers can't be
 * reached here. A bucket is a local folder: the bucket name is the folder's path (the app's bucket
 * setting, RIDERSAPP_S3_BUCKET, is such a path), and an object key is a file path below it, "/"
 * between folders. Listing goes in key order, at most 1000 keys a batch, as S3 does; a missing bucket
 * folder throws AmazonClientException. Only the members the app calls.
 */
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmazonS3Client implements AmazonS3 {

    private static final int MAX_KEYS = 1000;

    /** A local folder needs no credentials. */
    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    /** A local folder has no region. */
    @Override
    public void setRegion(Region region) {
    }

    @Override
    public ObjectListing listObjects(String bucketName) {
        return listAfter(bucketName, null);
    }

    @Override
    public ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing) {
        return listAfter(previousObjectListing.getBucketName(), previousObjectListing.getNextMarker());
    }

    /** The keys after marker (all keys when marker is null), in key order, at most MAX_KEYS. */
    private ObjectListing listAfter(String bucketName, String marker) {
        File bucket = new File(bucketName);
        if (!bucket.isDirectory()) {
            throw new AmazonClientException("NoSuchBucket: the specified bucket does not exist: " + bucketName);
        }
        List<String> keys = new ArrayList<String>();
        collectKeys(bucket, "", keys);
        Collections.sort(keys);
        ObjectListing listing = new ObjectListing();
        listing.setBucketName(bucketName);
        for (String key : keys) {
            if (marker != null && key.compareTo(marker) <= 0) {
                continue;
            }
            if (listing.getObjectSummaries().size() == MAX_KEYS) {
                listing.setTruncated(true);
                break;
            }
            S3ObjectSummary summary = new S3ObjectSummary();
            summary.setKey(key);
            listing.getObjectSummaries().add(summary);
            listing.setNextMarker(key);
        }
        return listing;
    }

    private static void collectKeys(File folder, String prefix, List<String> keys) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectKeys(file, prefix + file.getName() + "/", keys);
            } else {
                keys.add(prefix + file.getName());
            }
        }
    }
}
