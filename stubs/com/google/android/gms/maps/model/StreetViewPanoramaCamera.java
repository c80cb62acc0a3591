// Stand-in for Google Play services' StreetViewPanoramaCamera.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Stored as given; the real camera rejects tilt beyond ±90 and normalises bearing.
     */
    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder(StreetViewPanoramaCamera from) {
            zoom = from.zoom;
            tilt = from.tilt;
            bearing = from.bearing;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(zoom, tilt, bearing);
        }
    }
}
