// Stand-in for Google Maps' CameraUpdate (the Google Maps library is not served): a camera change
// made by CameraUpdateFactory, worked out against the camera and map size when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera this update leads to from {@code current} on a map of the given size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
