// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps.model;

import android.content.Context;

import java.util.Scanner;

/**
 * Stand-in for the Google Maps Android API's map style options (not the real library): keeps the
 * style JSON text; loadRawResourceStyle reads it from a raw resource (a missing one throws
 * Resources.NotFoundException).
 */
public class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        Scanner scanner = new Scanner(context.getResources().openRawResource(resourceId), "UTF-8");
        String json = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        scanner.close();
        return new MapStyleOptions(json);
    }
}
