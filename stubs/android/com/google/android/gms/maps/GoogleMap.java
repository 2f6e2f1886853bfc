// Stand-in for the Google Maps Android API and its renderer (not the real library).
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android API's GoogleMap (not the real library): no tiles are drawn.
 * It keeps its markers and camera (centre and zoom), ignores map type and style, and shows every
 * marker as a clickable view (icon above title) in the fragment's FrameLayout. Screen position is
 * a plain linear projection: 256 * 2^zoom pixels per 360 degrees, camera centre in the middle of
 * the view.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<View> markerViews = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private FrameLayout container;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2;

    private final View.OnLayoutChangeListener relayout = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            placeMarkers();
        }
    };

    GoogleMap(FrameLayout container) {
        setContainer(container);
    }

    /**
     * Moves the marker views into a new fragment view (after the old one was destroyed).
     */
    void setContainer(FrameLayout frame) {
        if (container != null) {
            container.removeOnLayoutChangeListener(relayout);
        }
        container = frame;
        container.addOnLayoutChangeListener(relayout);
        for (View view : markerViews) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMapType(int type) {
    }

    public boolean setMapStyle(MapStyleOptions options) {
        return true;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        placeMarkers();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        for (View view : markerViews) {
            container.removeView(view);
        }
        markerViews.clear();
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView view = new TextView(container.getContext());
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (options.getIcon() != null) {
            BitmapDrawable icon = new BitmapDrawable(container.getResources(), options.getIcon().getBitmap());
            view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
        if (options.getTitle() != null) {
            view.setText(options.getTitle());
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        markers.add(marker);
        markerViews.add(view);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        placeMarkers();
        return marker;
    }

    /**
     * Puts each marker view with its bottom centre on the marker's projected point.
     */
    private void placeMarkers() {
        double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        for (int i = 0; i < markers.size(); i++) {
            LatLng position = markers.get(i).getPosition();
            View view = markerViews.get(i);
            if (position == null) {
                continue;
            }
            double x = container.getWidth() / 2.0
                    + (position.longitude - cameraTarget.longitude) * pixelsPerDegree;
            double y = container.getHeight() / 2.0
                    - (position.latitude - cameraTarget.latitude) * pixelsPerDegree;
            view.setTranslationX((float) (x - view.getWidth() / 2.0));
            view.setTranslationY((float) (y - view.getHeight()));
        }
    }
}
