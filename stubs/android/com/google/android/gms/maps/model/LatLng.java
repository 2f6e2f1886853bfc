// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API's LatLng (not the real library): a latitude/longitude
 * pair in degrees.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
