/*
 * Stand-in for Region of the AWS SDK for Android (aws-android-sdk-core). Only the members the app calls.
 */
package com.amazonaws.regions;

public final class Region {

    private final String name;

    private Region(String name) {
        this.name = name;
    }

    public static Region getRegion(Regions region) {
        return new Region(region.getName());
    }

    public String getName() {
        return name;
    }
}
