/*
 * Stand-in for PhoneAuthCredential of Firebase Authentication (com.google.firebase:firebase-auth):
 * the verification id of a sent code and the code the user entered (PhoneAuthProvider.getCredential).
 * Only the members the app calls.
 */
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
