/*
 * Stand-in for FirebaseAuth of Firebase Authentication (com.google.firebase:firebase-auth), whose
 * sign-in service can't be reached here. signInWithCredential succeeds only for the code that
 * PhoneAuthProvider.verifyPhoneNumber sent for the credential's verification id; the answer is a real
 * Task (play-services-tasks). Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** A code is used up by the sign-in it allowed. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        synchronized (PhoneAuthProvider.sentCodes) {
            String sentCode = PhoneAuthProvider.sentCodes.get(credential.verificationId);
            if (sentCode == null || !sentCode.equals(credential.getSmsCode())) {
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                        "ERROR_INVALID_VERIFICATION_CODE",
                        "The verification code does not match the code sent for this verification id."));
            }
            PhoneAuthProvider.sentCodes.remove(credential.verificationId);
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    /** No signed-in user is kept here (nothing reads one), so there is nothing to clear. */
    public void signOut() {
    }
}
