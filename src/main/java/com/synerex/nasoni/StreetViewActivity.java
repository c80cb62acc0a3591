/*
 * Shows a Street View panorama near the coordinates passed in the intent and turns its camera
 * toward that point. onCreate reads the coordinates and requests the panorama, and the ready
 * callback sets its position. The first change event then does one of two things: it closes the
 * activity if no panorama was found, or it computes and applies the bearing and unregisters
 * itself.
 */
package com.synerex.nasoni;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewActivity extends FragmentActivity implements  OnStreetViewPanoramaReadyCallback, StreetViewPanorama.OnStreetViewPanoramaChangeListener {
	
	StreetViewPanorama  panorama= null;  
	float heading= 0;
	/**
	 * Overwritten in onCreate, where missing extras fall back to 42 and 12.
	 */
	double lat = 41.771058;
	double lon = 12.47613;
	
	
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama _panorama) {
    	panorama = _panorama;
        panorama.setOnStreetViewPanoramaChangeListener(this);
        panorama.setPosition(new LatLng(lat,lon));
    }
    
    @Override 
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
    	if (panorama == null || location == null || location.position == null) {
            Toast.makeText(this, getResources().getString(R.string.streetview), Toast.LENGTH_LONG ).show();
    		finish();
    		return;
    	}
    	

    	// turn the camera from the panorama position towards the requested point
    	double fys=location.position.latitude / 180 * Math.PI;
    	// Uses a flat approximation: the longitude gap is scaled by the cosine of the panorama's
    	// latitude, so the east and north offsets are comparable.
    	double cosdl = lon - location.position.longitude;
    	double cosdl2 = cosdl / 180 * Math.PI;
    	double deltax = cosdl2 * Math.cos(fys);
    	double deltay = (lat - location.position.latitude) / 180 * Math.PI;
    	// atan2 gives an angle counterclockwise from east, and 90 minus it is a compass bearing;
    	// adding 360 and taking the remainder keeps it within 0 to 360. Example: a target due east
    	// gives atan2 0 and bearing 90, and a target due north gives 90 and bearing 0.
    	heading = (float) ((360 + ( -(Math.atan2(deltay,deltax)/Math.PI * 180. - 90)) )%360) ;

    	// Dropping the listener means later moves by the user neither re-aim the camera nor
    	// trigger the finish branch.
    	panorama.setOnStreetViewPanoramaChangeListener(null);
    	StreetViewPanoramaCamera c1 = panorama.getPanoramaCamera();
        StreetViewPanoramaCamera c2 = new StreetViewPanoramaCamera.Builder(c1).bearing(heading).build();
    	panorama.animateTo(c2, 0);  
    }
    
    @Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
    	setContentView(R.layout.street_view_panorama);
        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =(SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);

    	Intent intent=getIntent();
    	lat = intent.getDoubleExtra("latitude", 42.);
    	lon = intent.getDoubleExtra("longitude", 12.);
	}
    
    
    
}
