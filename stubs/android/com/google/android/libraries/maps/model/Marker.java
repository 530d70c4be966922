// Stand-in for the Google Maps SDK v3 beta (not served): a marker kept in memory by its GoogleMap, drawn nowhere.
package com.google.android.libraries.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final String id;
    /**
     * Fixed when made: this stub has no setPosition, whereas the SDK's Marker can be moved after
     * it is added.
     */
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Consumer<Marker> onRemove;
    private final Consumer<Marker> onShowInfoWindow;
    private boolean removed;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options, Consumer<Marker> onRemove,
            Consumer<Marker> onShowInfoWindow) {
        this.id = id;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.onRemove = onRemove;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Null means the default marker image. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            onRemove.accept(this);
        }
    }

    public void showInfoWindow() {
        if (!removed) {
            infoWindowShown = true;
            onShowInfoWindow.accept(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
