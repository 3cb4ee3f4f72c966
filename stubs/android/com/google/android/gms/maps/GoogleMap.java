// Stand-in for Google Maps' GoogleMap (the Google Maps library is not served): the map of a
// MapView. It keeps the markers and the camera the app sets, animates camera moves over the given
// time, tells the camera listener the final position of each move and hands taps on a marker to
// the marker click listener; the MapView draws what it keeps. Only what the app calls is public.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final int DEFAULT_ANIMATION_MS = 500;
    private static final float TAP_RADIUS_DP = 24f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Returns true when it handled the click; otherwise the map shows the info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener mCameraListener;
    private OnMarkerClickListener mMarkerListener;
    private CameraAnimation mAnimation;

    GoogleMap(MapView view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mView);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        mMarkers.clear();
        redraw();
    }

    CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(apply(update));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    /** Moves the camera there over durationMs; a move started earlier is cancelled. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        stopAnimation();
        mAnimation = new CameraAnimation(mCamera, apply(update), durationMs, callback);
        mHandler.post(mAnimation);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    // ---- for the stand-in's view: the markers it draws, a redraw when one changes ----

    List<Marker> markers() {
        return new ArrayList<Marker>(mMarkers);
    }

    private void redraw() {
        mView.invalidate();
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * A tap on the map at view pixel (x, y): the nearest visible marker within reach goes to the
     * marker click listener, and unless that handles it the map centres on the marker and shows its
     * info window. A tap beside the markers closes the info window.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        float reach = TAP_RADIUS_DP * density();
        Marker nearest = null;
        double best = reach * reach;
        for (Marker marker : mMarkers) {
            if (!marker.isVisible()) {
                continue;
            }
            android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d <= best) {
                best = d;
                nearest = marker;
            }
        }
        for (Marker marker : mMarkers) {
            if (marker != nearest) {
                marker.hideInfoWindow();
            }
        }
        if (nearest != null && (mMarkerListener == null || !mMarkerListener.onMarkerClick(nearest))) {
            // Shown whether or not the marker has a title; the library shows no info window for a
            // marker without one.
            nearest.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLngZoom(nearest.getPosition(), mCamera.zoom));
        }
    }

    void setCamera(CameraPosition camera) {
        mCamera = camera;
        redraw();
        if (mCameraListener != null) {
            mCameraListener.onCameraChange(camera);
        }
    }

    void stopAnimation() {
        CameraAnimation running = mAnimation;
        if (running != null) {
            mAnimation = null;
            mHandler.removeCallbacks(running);
            if (running.callback != null) {
                running.callback.onCancel();
            }
        }
    }

    private CameraPosition apply(CameraUpdate update) {
        return update.apply(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    /** Steps the camera from one position to another, one frame each 16 ms. */
    private final class CameraAnimation implements Runnable {
        final CameraPosition from, to;
        final int duration;
        final CancelableCallback callback;
        final long start = SystemClock.uptimeMillis();

        CameraAnimation(CameraPosition from, CameraPosition to, int duration, CancelableCallback callback) {
            this.from = from;
            this.to = to;
            this.duration = duration;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (mAnimation != this) {
                return;
            }
            // A duration of zero or less ends the move on the first frame; the library's
            // animateCamera throws IllegalArgumentException for it.
            float f = duration <= 0 ? 1f : (SystemClock.uptimeMillis() - start) / (float) duration;
            if (f >= 1f) {
                mAnimation = null;
                // Only the final position goes to the camera listener.
                setCamera(to);
                if (callback != null) {
                    callback.onFinish();
                }
            } else {
                mCamera = new CameraPosition(
                        new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                                from.target.longitude + (to.target.longitude - from.target.longitude) * f),
                        from.zoom + (to.zoom - from.zoom) * f);
                redraw();
                mHandler.postDelayed(this, 16);
            }
        }
    }
}
