// Stand-in for Google Maps' Marker (the Google Maps library is not served): a marker the map
// keeps and draws; changing it redraws the map. At most one marker of a map shows its info window
// (its title) at a time.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private final String title;
    private boolean visible;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) {
        this.position = position;
        map.redraw();
    }

    public String getTitle() { return title; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
        map.redraw();
    }

    /** Shows this marker's title above it, closing any other open info window. */
    public void showInfoWindow() {
        if (visible && title != null) {
            map.setInfoWindowMarker(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.setInfoWindowMarker(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }
}
