// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Android API's camera update (not the real library): a new camera
 * centre and/or zoom level; a null part leaves that part of the camera as it is.
 */
public class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
