// Stand-in for Google Play services' Polyline: keeps its points.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = options.points;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** The stand-in has nothing drawn to take away. */
    public void remove() {
    }
}
