// Stand-in for Google Play services' Polygon: keeps its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private List<LatLng> points;

    public Polygon(PolygonOptions options) {
        points = options.points;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
