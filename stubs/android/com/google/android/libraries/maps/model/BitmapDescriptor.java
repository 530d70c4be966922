// Stand-in for the Google Maps SDK v3 beta (not served): names a marker image, loads nothing.
package com.google.android.libraries.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
