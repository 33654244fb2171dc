/*
 * Stand-in for AmazonClientException of the AWS SDK for Android (com.amazonaws:aws-android-sdk-core),
 * whose servers can't be reached here: the failure of an S3 call on the local-folder bucket
 * (a missing bucket folder or object key).
 */
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }
}
