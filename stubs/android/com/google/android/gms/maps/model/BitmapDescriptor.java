// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps Android API's marker icon descriptor (not the real library): holds
 * the bitmap the stand-in map shows for a marker.
 */
public class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
