/*
 * Stand-in for AuthResult of Firebase Authentication (com.google.firebase:firebase-auth): the result
 * type of a successful sign-in. The app reads none of its members, so it has none here.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
