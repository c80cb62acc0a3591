// Stand-in for Google Play services' LatLngBounds: the smallest box holding the points included
// (longitudes taken as they are: no box crosses the 180th meridian here).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check that southwest lies south of northeast, which the real constructor rejects.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLngBounds including(LatLng point) {
        return new LatLngBounds(
                new LatLng(Math.min(southwest.latitude, point.latitude), Math.min(southwest.longitude, point.longitude)),
                new LatLng(Math.max(northeast.latitude, point.latitude), Math.max(northeast.longitude, point.longitude)));
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private LatLngBounds bounds;

        public Builder include(LatLng point) {
            bounds = bounds == null ? new LatLngBounds(point, point) : bounds.including(point);
            return this;
        }

        public LatLngBounds build() {
            if (bounds == null)
                throw new IllegalStateException("no included points");
            return bounds;
        }
    }
}
