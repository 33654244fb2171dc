/*
 * Stand-in for TransferListener of the AWS SDK for Android S3 TransferUtility (aws-android-sdk-s3):
 * receives a transfer's state changes, progress and error on the main looper.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
