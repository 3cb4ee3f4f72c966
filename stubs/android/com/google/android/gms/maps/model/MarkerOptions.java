// Stand-in for Google Maps' MarkerOptions (the Google Maps library is not served): the settings a
// marker is added with.
package com.google.android.gms.maps.model;

/**
 * The library's getters are public; here package-private.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    // read by the Marker made from these options
    LatLng getPosition() { return position; }
    String getTitle() { return title; }
    boolean isVisible() { return visible; }
}
