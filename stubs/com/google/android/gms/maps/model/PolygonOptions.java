// Stand-in for Google Play services' PolygonOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder keeping just points and fill colour.
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor;

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
