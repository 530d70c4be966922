// Stand-in for the Google Maps SDK v3 beta (not served): builds descriptors that only keep the resource id.
package com.google.android.libraries.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
