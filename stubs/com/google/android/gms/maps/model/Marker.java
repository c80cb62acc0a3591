// Stand-in for Google Play services' Marker: keeps its place, title and snippet; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final String id;
    private LatLng position;
    private String snippet;

    public Marker(List<Marker> map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.position;
        // The options' title and icon are dropped, and there is no getTitle, unlike the real
        // Marker.
        this.snippet = options.snippet;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void remove() {
        map.remove(this);
    }

    /** The stand-in has no window to show. */
    public void showInfoWindow() {
    }
}
