/*
 * Stand-in for TransferState of the AWS SDK for Android S3 TransferUtility (aws-android-sdk-s3).
 * Only the states the app names.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED,
    CANCELED,
    WAITING_FOR_NETWORK
}
