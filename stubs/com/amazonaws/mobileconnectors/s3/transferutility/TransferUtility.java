/*
 * Stand-in for TransferUtility of the AWS SDK for Android (aws-android-sdk-s3), whose servers can't be
 * reached here. The bucket is a local folder (see AmazonS3Client): download copies the file under the
 * key out to the given file, making its folder if needed; upload copies the file in under the key. The copy is made at once; its outcome goes to
 * the observer's listener on the main looper: COMPLETED, or FAILED (after onError) for a missing key.
 * Only the members the app calls.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** The bucket folder is read directly, so s3 is not needed for the transfer itself. */
    public TransferUtility(AmazonS3 s3, Context context) {
    }

    public TransferObserver download(String bucket, String key, File file) {
        File source = new File(bucket, key);
        Exception error = null;
        if (!source.isFile()) {
            error = new AmazonClientException("NoSuchKey: the specified key does not exist: " + key);
        } else {
            try {
                copy(source, file);
            } catch (IOException e) {
                error = e;
            }
        }
        TransferObserver observer = new TransferObserver(nextId.getAndIncrement(), source.length(), error);
        observer.postReport();
        return observer;
    }

    public TransferObserver upload(String bucket, String key, File file) {
        Exception error = null;
        try {
            copy(file, new File(bucket, key));
        } catch (IOException e) {
            error = e;
        }
        TransferObserver observer = new TransferObserver(nextId.getAndIncrement(), file.length(), error);
        observer.postReport();
        return observer;
    }

    private static void copy(File source, File target) throws IOException {
        File folder = target.getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
