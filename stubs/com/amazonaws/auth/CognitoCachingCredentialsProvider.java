/*
 * Stand-in for CognitoCachingCredentialsProvider of the AWS SDK for Android (aws-android-sdk-core),
 * whose Cognito service can't be reached here. The stand-in S3 bucket is a local folder and needs no
 * credentials, so the identity pool and region are not used. Only the members the app calls.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
