// Stand-in for Google Play services' Street View panorama: it has a panorama at every point asked
// and keeps its camera; it shows nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private OnStreetViewPanoramaChangeListener listener;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        this.listener = listener;
    }

    public void setPosition(LatLng position) {
        // Tells the listener before returning; the real panorama answers after loading.
        if (listener != null)
            listener.onStreetViewPanoramaChange(new StreetViewPanoramaLocation(position));
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    public void animateTo(StreetViewPanoramaCamera camera, long durationMs) {
        // Jumps at once, ignoring durationMs.
        this.camera = camera;
    }
}
