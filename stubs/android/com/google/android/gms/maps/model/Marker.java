// Stand-in for Google Maps' Marker (the Google Maps library is not served): a marker the map
// keeps and its view draws; changing it redraws that view. A shown info window is the marker's
// title above it; a tap on the map closes the info windows of the other markers.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    private final View mapView;
    private LatLng position;
    private final String title;
    private boolean visible;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker for the map shown in mapView. */
    public Marker(MarkerOptions options, View mapView) {
        this.mapView = mapView;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public String getTitle() { return title; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
        mapView.invalidate();
    }

    /** Shows this marker's title above it; a hidden marker or one without a title shows none. */
    public void showInfoWindow() {
        if (visible && title != null) {
            infoWindowShown = true;
            mapView.invalidate();
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }
}
