// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android API's support map fragment (not the real library): its view
 * is a plain FrameLayout in which the GoogleMap stand-in shows its markers. getMapAsync posts the
 * map to the callback on the main thread once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private FrameLayout frame;
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new GoogleMap(frame);
        } else {
            map.setContainer(frame);
        }
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
        return frame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        frame = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (frame == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }
}
