/*
 * Stand-in for Regions of the AWS SDK for Android (aws-android-sdk-core). Only the region the app uses.
 */
package com.amazonaws.regions;

public enum Regions {

    AP_SOUTH_1("ap-south-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
