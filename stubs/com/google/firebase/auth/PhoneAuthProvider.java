/*
 * Stand-in for PhoneAuthProvider of Firebase Authentication (com.google.firebase:firebase-auth), whose
 * sign-in service can't be reached here. verifyPhoneNumber makes a 6-digit code, writes it to the log
 * (android.util.Log, tag "PhoneAuthProvider"), where the SMS would bring it, and calls onCodeSent on the
 * given executor. FirebaseAuth.signInWithCredential accepts a credential only with that code.
 * Only the members the app calls.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";
    private static final SecureRandom random = new SecureRandom();
    private static PhoneAuthProvider instance;

    /** verificationId -> code of every code sent and not yet used for a sign-in. */
    static final Map<String, String> sentCodes = new HashMap<String, String>();

    private PhoneAuthProvider() {
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    /**
     * Sends a code to phoneNumber: here the code goes to the log. The timeout is the time the real
     * SDK waits for reading the SMS by itself; nothing reads SMS here, so it does not apply.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (sentCodes) {
            sentCodes.put(verificationId, code);
        }
        Log.i(TAG, "Verification code for " + phoneNumber + ": " + code);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
