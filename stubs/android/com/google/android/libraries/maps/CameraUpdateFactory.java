// Stand-in for the Google Maps SDK v3 beta (not served): builds in-memory camera changes.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, w, h, d) -> CameraPosition.fromLatLngZoom(latLng, current.zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, w, h, d) -> CameraPosition.fromLatLngZoom(current.target, zoom));
    }

    // Centres on the bounds; once the map view has a size, also zooms so the bounds fit inside the padding.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, w, h, d) -> {
            float zoom = current.zoom;
            int availableWidth = w - 2 * padding;
            int availableHeight = h - 2 * padding;
            // Where the SDK throws if this update is applied before the map view has been laid
            // out, this stub keeps the current zoom and only recentres on the bounds.
            if (availableWidth > 0 && availableHeight > 0) {
                double spanX = Projection.mercatorX(bounds.northeast.longitude)
                        - Projection.mercatorX(bounds.southwest.longitude);
                double spanY = Projection.mercatorY(bounds.southwest.latitude)
                        - Projection.mercatorY(bounds.northeast.latitude);
                double fitX = spanX > 0 ? log2(availableWidth / (256.0 * d * spanX)) : GoogleMap.MAX_ZOOM;
                double fitY = spanY > 0 ? log2(availableHeight / (256.0 * d * spanY)) : GoogleMap.MAX_ZOOM;
                zoom = (float) Math.min(fitX, fitY);
            }
            return CameraPosition.fromLatLngZoom(bounds.getCenter(), zoom);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
