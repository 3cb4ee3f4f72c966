// Stand-in for Google Maps' CameraPosition (the Google Maps library is not served): where the
// camera looks (target) and how close (zoom level, 2 = whole world, 21 = street detail).
package com.google.android.gms.maps.model;

/**
 * A null target is kept here; the library throws on it.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
