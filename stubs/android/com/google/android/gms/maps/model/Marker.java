// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's Marker (not the real library): a marker added to the
 * stand-in map, keeping the options it was made from.
 */
public class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getSnippet() {
        return options.getSnippet();
    }
}
