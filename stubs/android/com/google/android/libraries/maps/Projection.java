// Stand-in for the Google Maps SDK v3 beta (not served): Web Mercator mapping around a snapshot of the camera.
package com.google.android.libraries.maps;

import android.graphics.Point;

import com.google.android.libraries.maps.model.LatLng;

public final class Projection {
    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    /**
     * Unlike the SDK's projection, which also accounts for camera bearing and tilt, this one
     * assumes a flat, north-up view, because the camera here has only a target and a zoom.
     */
    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.centerX = mercatorX(target.longitude);
        this.centerY = mercatorY(target.latitude);
        this.worldSize = 256.0 * density * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - centerX;
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = mercatorY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * worldSize),
                (int) Math.round(height / 2.0 + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - width / 2.0) / worldSize;
        double y = centerY + (point.y - height / 2.0) / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
