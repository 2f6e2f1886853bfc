// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps Android API's marker icon factory (not the real library): only the
 * bitmap form the app uses.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
