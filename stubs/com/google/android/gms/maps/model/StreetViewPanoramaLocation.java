// Stand-in for Google Play services' StreetViewPanoramaLocation: where the panorama stands.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final LatLng position;

    /**
     * Only a position; the real location also has links and a panoId.
     */
    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
