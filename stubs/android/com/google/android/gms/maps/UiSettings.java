// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API's map UI settings (not the real library): takes the
 * flags the app sets and ignores them; the plain stand-in map draws no zoom buttons or compass.
 */
public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
