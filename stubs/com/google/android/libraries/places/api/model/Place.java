/*
 * Stand-in for Place of the Google Places SDK (places): a place picked in AutocompleteSupportFragment,
 * carrying only the fields that were asked for (Place.Field). Only the members the app uses, and
 * builder() for the widget to make one.
 */
package com.google.android.libraries.places.api.model;

public final class Place {

    public enum Field {
        ID,
        NAME
    }

    private final String id;
    private final String name;

    private Place(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static final class Builder {

        private String id;
        private String name;

        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Place build() {
            return new Place(id, name);
        }
    }
}
