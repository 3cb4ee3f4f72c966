// Stand-in for Google Maps' CameraUpdateFactory (the Google Maps library is not served): builds
// the camera changes the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(current.target, GoogleMap.clampZoom(zoom));
            }
        };
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit inside the map less
     * {@code padding} pixels on each side. The library refuses a map that has no size yet; this
     * stand-in then fits the bounds into one 256dp tile.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double tile = Projection.TILE_DP * density;
                if (width <= 0 || height <= 0) {
                    width = (int) tile;
                    height = (int) tile;
                }
                double west = Projection.worldX(bounds.southwest.longitude);
                // Bounds across the 180th meridian (west longitude above east) are not fitted as
                // the library fits them: east - west goes negative and the zoom reaches its
                // maximum.
                double east = Projection.worldX(bounds.northeast.longitude);
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                LatLng centre = new LatLng(Projection.latitudeOf((north + south) / 2),
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                double roomX = Math.max(1, width - 2 * padding);
                double roomY = Math.max(1, height - 2 * padding);
                double scale = Math.min(roomX / Math.max(east - west, 1e-12), roomY / Math.max(south - north, 1e-12));
                float zoom = (float) (Math.log(scale / tile) / Math.log(2));
                return new CameraPosition(centre, GoogleMap.clampZoom(zoom));
            }
        };
    }
}
