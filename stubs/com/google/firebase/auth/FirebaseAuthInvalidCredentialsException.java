/*
 * Stand-in for FirebaseAuthInvalidCredentialsException of Firebase Authentication
 * (com.google.firebase:firebase-auth): the failure of a sign-in with a wrong verification code.
 * FirebaseException is the real one from firebase-common.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode + ": " + detailMessage);
    }
}
