// Stand-in for Google Play services' CircleOptions.
package com.google.android.gms.maps.model;

/**
 * Builder keeping just centre, radius and fill colour.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
