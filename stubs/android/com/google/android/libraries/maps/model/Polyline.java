// Stand-in for the Google Maps SDK v3 beta (not served): a polyline kept in memory by its GoogleMap, drawn nowhere.
package com.google.android.libraries.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final String id;
    /**
     * Fixed when made: this stub has no points, color or width setters, unlike the SDK's Polyline.
     */
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final Consumer<Polyline> onRemove;
    private boolean removed;

    public Polyline(String id, PolylineOptions options, Consumer<Polyline> onRemove) {
        this.id = id;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            onRemove.accept(this);
        }
    }
}
