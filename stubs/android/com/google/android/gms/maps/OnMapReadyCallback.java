// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API's map-ready callback (not the real library): receives
 * the GoogleMap that SupportMapFragment.getMapAsync hands out.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
