// Stand-in for Google Play services' Circle: keeps its centre.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;

    public Circle(CircleOptions options) {
        center = options.center;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }
}
