/*
 * Holds one fountain's data and map marker, and builds the dialog shown for it. showDialog picks
 * one of two button sets from mdcPreferences.nasoniShown: walking navigation, Street View and two
 * actions, or a single OK action. Each action packs a Bundle with a "function" code, the fountain
 * id and a "param1" value, and posts it to the activity's handler. Navigation, Street View and the
 * cjp action read coordinates from marker, not position, so marker must be set before those
 * buttons are pressed.
 */
package com.synerex.nasoni;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class Fountain{
    public Marker marker;  // Google map marker 
    LatLng  position;       // coordinate location of the fountain
    String id;              // db id
    String title;           // used for displays
    String notes;           // shown in the dialog
    String road;
    	  String town;

    
    /**
     * Leaves marker null; the caller must assign it before the navigation, Street View or cjp
     * handlers run, since they call marker.getPosition().
     */
    public Fountain(LatLng position, String id, String title, String road, String town,  String notes) {
		this.id = id;
		this.position = position;
		this.title = title;
	    this.notes = notes;
	    this.road = road;
	    this.town = town;
	}
    
    /**
     * Passes straight through to startStreetView with the caller's lat and lon.
     */
    static void openStreetView(mdcNasoni nasoni, Fountain fountain, double lat, double lon) {
    	startStreetView(nasoni, fountain, lat,lon);

    }
    

    static void showDialog(final mdcNasoni nasoni, final Fountain fountain) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(nasoni);
        
        builder.setTitle( fountain.title );
        // Localized labels and the road, town and notes are joined with single spaces; a null
        // field appears as the text null through string concatenation.
        builder.setMessage( nasoni.getResources().getString(R.string.address) + " " +
        	fountain.road + " " + nasoni. getResources().getString(R.string.city) + " " 
        	+ fountain.town + " " + nasoni.getResources().getString(R.string.notes) + " " 
        	+ fountain.notes ); 
        
        
        //############################# Nasoni with buttons   ####################################
        if (mdcPreferences.nasoniShown) { 
    		View view = View.inflate(nasoni, R.layout.alert_dialog_buttons, null);
    		builder.setView(view);
    		Button btn = (Button)view.findViewById(R.id.navigator);
    		btn.setOnClickListener(new View.OnClickListener() {
				@Override
    			public void onClick(View v) {
                	
    		        // Builds a URI such as google.navigation:ll=41.9,12.5&mode=w from the marker's
    		        // current position; mode=w asks for walking directions.
    		        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll="+fountain.marker.getPosition().latitude+","+fountain.marker.getPosition().longitude+"&mode=w"));
                	// Both catches show the same OutServiceApp message, so a missing navigation
                	// app and any other launch failure look alike to the user.
                	try {
    	                nasoni.startActivity(navigation);
                	} catch (ActivityNotFoundException Ex) {
    	    			mdcNasoni.showMessage(nasoni.getResources().getString(R.string.OutServiceApp), nasoni);
    	                System.out.println("mdc: navigator ActivityNotFoundException");
                	} catch (Exception e) {
	    			mdcNasoni.showMessage(nasoni.getResources().getString(R.string.OutServiceApp), nasoni);
	                System.out.println("mdc: navigator Exception " + e.getMessage());
                	}
    			}
    		});
    		
    		Button btnN = (Button)view.findViewById(R.id.streetView);
    		btnN.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    		        openStreetView(nasoni, fountain, fountain.marker.getPosition().latitude, fountain.marker.getPosition().longitude); 
    			}
    		});
	        
	        // Sends function 3 with param1 2, plus the id, the marker position narrowed to float,
	        // the title and the notes.
	        builder.setPositiveButton(R.string.cjp,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
    		          Message msg = nasoni.handler.obtainMessage();
		               Bundle b = new Bundle();
		               b.putInt("function", 3);
		               b.putString("id",      fountain.id);
		               b.putFloat("lat",  (float)fountain.marker.getPosition().latitude);
		               b.putFloat("lon",  (float)fountain.marker.getPosition().longitude);
		               b.putString("name",    fountain.title);
		               b.putString("notes",   fountain.notes);
		               b.putInt(   "param1",  2);
		           msg.setData(b);
		           nasoni.handler.sendMessage(msg);
	            }
	        });
	        
	        // Also function 3, but with param1 0, and it carries only the id, with no coordinates
	        // or text.
	        builder.setNeutralButton(R.string.delete,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
    		          Message msg = nasoni.handler.obtainMessage();
		               Bundle b = new Bundle();
		               b.putInt("function", 3);
		               b.putString("id", fountain.id);
		               b.putInt(   "param1",  0);
		           msg.setData(b);
		           nasoni.handler.sendMessage(msg);
	            }
	        });
	        // An empty listener still closes the dialog, because AlertDialog dismisses itself on
	        // any button click.
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {	           	
	            }
	        });
        } else {
    	    //############################# Public with buttons   ####################################
            builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                // Function 6 with param1 0 and the id is the only action offered when nasoniShown
                // is false.
                public void onClick(DialogInterface dialog, int whichButton) {
        	          Message msg = nasoni.handler.obtainMessage();
    		               Bundle b = new Bundle();
    		               b.putInt("function", 6);
    		               b.putString("id", fountain.id);
    		               b.putInt(   "param1",  0); 
    		           msg.setData(b);
    		           nasoni.handler.sendMessage(msg);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {	           	
                }
            });
        }
        
    	// ##################### Handle display  ########################
        AlertDialog dialog = builder.create();
    	dialog.setCancelable(true);
    	dialog.show();

    	// BUTTON3 is the neutral button, so only the delete button turns red. The public branch
    	// sets no neutral button, so getButton returns null there, hence the check. It must follow
    	// show(), since the buttons exist only once the dialog is shown.
    	TextView textview = (TextView)dialog.getButton(DialogInterface.BUTTON3);
    	if (textview != null)
    		textview.setTextColor(Color.RED);

    }
    

    private static void startStreetView(mdcNasoni nasoni, Fountain fountain, double lat, double lon) {
    	// Only the coordinates travel as extras, under the latitude and longitude keys that
    	// StreetViewActivity reads.
    	Intent intent = new Intent(nasoni,StreetViewActivity.class);
		intent.putExtra("latitude",  lat);
		intent.putExtra("longitude", lon);
        nasoni.startActivity(intent);	       
	}  

}
