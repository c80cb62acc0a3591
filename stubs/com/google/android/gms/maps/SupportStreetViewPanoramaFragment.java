// Stand-in for Google Play services' SupportStreetViewPanoramaFragment: an empty view, and a
// StreetViewPanorama stand-in handed over later on the main thread, as the real one does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportStreetViewPanoramaFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        // Each call makes a new panorama; the real fragment hands out one.
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(new StreetViewPanorama()));
    }
}
