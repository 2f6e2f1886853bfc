// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API's map UI settings (not the real library): it only
 * keeps the flags the app sets; the plain stand-in map draws no zoom buttons or compass.
 */
public class UiSettings {

    private boolean zoomControlsEnabled;
    private boolean compassEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
