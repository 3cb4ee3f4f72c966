// Stand-in for Google Maps' MapView (the Google Maps library is not served; it would fetch map
// tiles from Google). A plain view holding a GoogleMap: it draws a plain map face with a degree
// grid, the visible markers (red dots), the open info window (the marker's title) and the camera
// as text, and passes taps to the map. The camera survives onSaveInstanceState / onCreate.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/**
 * Each draw reads the camera, markers and open info windows from the GoogleMap this view holds,
 * and that map invalidates the view whenever they change; touches go to the same map.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";
    private static final double[] GRID_STEPS = {30, 10, 5, 1, 0.5, 0.1, 0.05, 0.01, 0.005, 0.001, 0.0005, 0.0001};

    private GoogleMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Makes the map; the camera saved by onSaveInstanceState comes back. */
    public void onCreate(Bundle savedInstanceState) {
        mMap = new GoogleMap(this);
        if (savedInstanceState != null) {
            double[] camera = savedInstanceState.getDoubleArray(STATE_CAMERA);
            if (camera != null) {
                mMap.setCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2]));
            }
        }
    }

    /** Null until onCreate. */
    public GoogleMap getMap() {
        return mMap;
    }

    // Nothing is fetched or rendered in the background, so there is nothing to start or stop.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        if (mMap != null) {
            mMap.stopAnimation();
        }
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mMap != null) {
            CameraPosition camera = mMap.getCameraPosition();
            outState.putDoubleArray(STATE_CAMERA,
                    new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMap == null) {
            return super.onTouchEvent(event);
        }
        // Only a lifted finger counts, as a tap. Unlike the library's MapView, where drags and
        // pinches pan and zoom the map, here no gesture moves the camera.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            mMap.onTap(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        if (mMap == null || width == 0 || height == 0) {
            return;
        }
        Projection projection = mMap.getProjection();
        drawGrid(canvas, projection, width, height, density);

        mPaint.setStyle(Paint.Style.FILL);
        for (Marker marker : mMap.markers()) {
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 9 * density, mPaint);
            mPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
            canvas.drawCircle(p.x, p.y, 7 * density, mPaint);
        }

        mPaint.setTextSize(13 * density);
        for (Marker open : mMap.markers()) {
            if (!open.isInfoWindowShown()) {
                continue;
            }
            Point p = projection.toScreenLocation(open.getPosition());
            float textWidth = mPaint.measureText(open.getTitle());
            float pad = 6 * density;
            RectF box = new RectF(p.x - textWidth / 2 - pad, p.y - 12 * density - 13 * density - 2 * pad,
                    p.x + textWidth / 2 + pad, p.y - 12 * density);
            mPaint.setColor(Color.WHITE);
            canvas.drawRoundRect(box, 4 * density, 4 * density, mPaint);
            mPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
            canvas.drawText(open.getTitle(), box.left + pad, box.bottom - pad - mPaint.descent(), mPaint);
        }

        CameraPosition camera = mMap.getCameraPosition();
        mPaint.setColor(Color.rgb(0x42, 0x42, 0x42));
        canvas.drawText(String.format(Locale.US, "%.5f, %.5f  zoom %.1f", camera.target.latitude,
                camera.target.longitude, camera.zoom), 6 * density, height - 6 * density, mPaint);
    }

    /** Lines every few degrees of latitude and longitude, about four across the view. */
    private void drawGrid(Canvas canvas, Projection projection, int width, int height, float density) {
        LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new Point(width, height));
        double span = Math.max(bottomRight.longitude - topLeft.longitude, topLeft.latitude - bottomRight.latitude);
        double step = GRID_STEPS[GRID_STEPS.length - 1];
        for (double candidate : GRID_STEPS) {
            if (candidate <= Math.abs(span) / 4) {
                step = candidate;
                break;
            }
        }
        mPaint.setColor(Color.rgb(0xC8, 0xC2, 0xB0));
        mPaint.setStrokeWidth(density);
        for (double lng = Math.ceil(topLeft.longitude / step) * step; lng <= bottomRight.longitude; lng += step) {
            float x = projection.toScreenLocation(new LatLng(0, lng)).x;
            canvas.drawLine(x, 0, x, height, mPaint);
        }
        for (double lat = Math.ceil(bottomRight.latitude / step) * step; lat <= topLeft.latitude; lat += step) {
            float y = projection.toScreenLocation(new LatLng(lat, topLeft.longitude)).y;
            canvas.drawLine(0, y, width, y, mPaint);
        }
    }
}
