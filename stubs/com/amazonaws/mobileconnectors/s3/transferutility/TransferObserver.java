/*
 * Stand-in for TransferObserver of the AWS SDK for Android S3 TransferUtility (aws-android-sdk-s3):
 * reports one transfer made by TransferUtility to its listener, on the main looper like the real SDK:
 * IN_PROGRESS, then the progress and COMPLETED, or the error and FAILED. A transfer that ends before a
 * listener is set is reported once one is set. Only the members the app calls.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {

    private final int id;
    private final long bytesTotal;
    private final Exception error;
    private TransferListener listener;
    private boolean waitingForListener;
    private boolean reported;

    /** error is null for a transfer of bytesTotal bytes that completed. */
    TransferObserver(int id, long bytesTotal, Exception error) {
        this.id = id;
        this.bytesTotal = bytesTotal;
        this.error = error;
    }

    public void setTransferListener(TransferListener listener) {
        boolean reportNow;
        synchronized (this) {
            this.listener = listener;
            reportNow = waitingForListener;
            waitingForListener = false;
        }
        if (reportNow) {
            postReport();
        }
    }

    void postReport() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                report();
            }
        });
    }

    private void report() {
        TransferListener transferListener;
        synchronized (this) {
            if (listener == null) {
                waitingForListener = true;
                return;
            }
            if (reported) {
                return;
            }
            reported = true;
            transferListener = listener;
        }
        transferListener.onStateChanged(id, TransferState.IN_PROGRESS);
        if (error == null) {
            transferListener.onProgressChanged(id, bytesTotal, bytesTotal);
            transferListener.onStateChanged(id, TransferState.COMPLETED);
        } else {
            transferListener.onError(id, error);
            transferListener.onStateChanged(id, TransferState.FAILED);
        }
    }
}
