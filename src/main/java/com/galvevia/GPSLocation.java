package com.galvevia;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Device position from the GPS and network providers: the last known location, then the next
 * fix, after which its listener is removed. The constructor does nothing visible; start() begins
 * tracking. canGetLocation() and getMyLocation() may be called from any thread.
 */
public class GPSLocation {
    // Same rate as the map screen's own listener: at most every 20 s, after at least 1 m.
    private static final long MIN_TIME = 20000;
    private static final float MIN_DISTANCE = 1;

    private Context context;
    // true when the owner is a service: no dialogs are shown then.
    private boolean service;
    // Once set it is never cleared, so canGetLocation() true means getMyLocation() is not null.
    private volatile Location location;

    public GPSLocation(Context context, boolean service) {
        this.context = context;
        this.service = service;
    }

    public void start() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (locationManager == null || (!fine && !coarse)) {
            return;
        }

        UpdateListener listener = new UpdateListener(this, locationManager);
        // The GPS provider needs the fine permission, the network provider either one.
        if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE,
                    listener, Looper.getMainLooper());
            setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE,
                    listener, Looper.getMainLooper());
            setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public Location getMyLocation() {
        return location;
    }

    /**
     * Keeps the newer of the held fix and the new one.
     */
    private void setLocation(Location newLocation) {
        if (newLocation == null) {
            return;
        }
        Location current = location;
        if (current == null || newLocation.getTime() >= current.getTime()) {
            location = newLocation;
        }
    }

    /**
     * Offers the system location settings. The context must be an Activity; from a service
     * nothing is shown.
     */
    public void showGPSDisabledAlertToUser() {
        if (service) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.gps_disabled_title));
        builder.setMessage(context.getResources().getString(R.string.gps_disabled_text));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.gps_disabled_settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        builder.setNegativeButton(context.getResources().getString(R.string.gps_disabled_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.alertDialogButton));
            }
        });
        dialog.show();
    }

    /**
     * Distance between two points. With inKm true: kilometres with a dot and three decimals plus
     * " km" ("0.742 km"; callers drop the last three characters and parse the number). With
     * false: whole metres plus " m" ("742 m").
     */
    public static String getDistanceFromCurrentPositionString(double lat1, double lon1, double lat2, double lon2, boolean inKm) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        if (inKm) {
            return String.format(Locale.US, "%.3f km", results[0] / 1000);
        }
        return String.format(Locale.US, "%d m", Math.round(results[0]));
    }

    /**
     * Holds the GPSLocation only weakly: callers drop their instance without stopping it, and
     * the listener unregisters itself at its first update.
     */
    private static class UpdateListener implements LocationListener {
        private WeakReference<GPSLocation> owner;
        private LocationManager locationManager;

        UpdateListener(GPSLocation gps, LocationManager locationManager) {
            this.owner = new WeakReference<>(gps);
            this.locationManager = locationManager;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // One fix is this listener's job: it is removed then, from both providers.
            locationManager.removeUpdates(this);
            GPSLocation gps = owner.get();
            if (gps != null) {
                gps.setLocation(loc);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
