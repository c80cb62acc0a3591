/*
 * Records a new fountain while offline: the user asks for a location fix, adds a name and notes,
 * and saves the row through NasoniProvider before the screen closes. Both input groups start
 * disabled and unlock in stages: special_adapter_layout once handleLocation receives a fix,
 * bottom_layout once the name field loses focus with text in it. Locating runs from
 * requestLocation through startLocationUpdates and the spinner dialog with id 1. It ends either in
 * handleLocation, via the listener, or in cleanUpLocating, via the dialog's cancel paths. Both
 * endings stop updates and remove the dialog. The latitude and longitude fields carry the fix from
 * handleLocation to the save button.
 */
package com.synerex.nasoni.offlinemanagement;

import model.Fountain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.synerex.nasoni.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddFountainOffline extends Activity {

	
    /**
     * Written only by handleLocation; if no fix has been handled it keeps Java's default of 0.0,
     * and that value is what Save stores.
     */
    double latitude;
    
    double longitude;
	
	/**
	 * Assigned only in requestLocation, so it stays null until the location button is first
	 * pressed; onDestroy checks for null for that reason.
	 */
	LocationManager locationManager;
    
	/**
	 * Built by onCreateDialog for id 1 and set back to null by dismissProgressDialog.
	 */
	ProgressDialog progressDialog = null;
	
	/**
	 * Sends provider callbacks through onLocationResult to handleLocation. A disabled provider
	 * passes null, which leaves the shown coordinates unchanged but still stops updates and closes
	 * the spinner.
	 */
	private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocationResult(AddFountainOffline.this, location);
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            onLocationResult(AddFountainOffline.this, null);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Returns false when no enabled provider fits the criteria or when registration throws, so
     * that requestLocation shows the settings dialog instead of the spinner.
     */
    private boolean startLocationUpdates()
    {
        // Find matching location providers
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationCriteria.setAltitudeRequired(false);
        locationCriteria.setBearingRequired(false);
        locationCriteria.setCostAllowed(true);
        locationCriteria.setPowerRequirement(Criteria.POWER_LOW);

        // Get the provider with the best accuracy
        String locationProvider = locationManager.getBestProvider(locationCriteria, true);
        // Because enabledOnly is true, null here means no enabled provider matches the criteria.
        if (locationProvider == null) {
            return false;
        }

        try {
        	// Asks for updates at most every 2000 ms and after at least 10 m of movement; in
        	// practice the first fix delivered ends locating, because handleLocation removes the
        	// listener.
        	locationManager.requestLocationUpdates(locationProvider, 2000, 10, locationListener);
        } catch (Exception ex) {
        	System.out.println("mdc: " + ex.getMessage());
        	return false;
        }

        return true;
    }
    
    /**
     * Reached from the spinner's Cancel button and cancel listener. It relies on locationManager
     * being set, which holds because the spinner is only shown after requestLocation has assigned
     * it.
     */
    private void cleanUpLocating()
    {
    	stopLocationUpdates();
        dismissProgressDialog();
    }

	private void stopLocationUpdates()
	{
		// Remove updates
	    locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * removeDialog discards the managed dialog as well as hiding it, so the next showDialog(1)
	 * builds a fresh one through onCreateDialog.
	 */
	private void dismissProgressDialog()
	{
		// Dismiss the progress dialog
        removeDialog(1);
        this.progressDialog = null;
	}
    
    /**
     * Shown when no location service can be obtained or no provider can be started; only Yes acts,
     * opening the system location source settings screen.
     */
    private void showLocationSettingsDialog()
    {
        // Show an alert dialog to the user explaining the problem and asking if
        // they would like to go to the location settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.locationNotAvailableTitle);
        
        // No does nothing, just dismisses the dialog
        builder.setNegativeButton(android.R.string.no, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Yes goes to the settings
        builder.setPositiveButton(android.R.string.yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        builder.setMessage(R.string.locationNotAvailableMessage);
        builder.setCancelable(true);
        builder.show();
    }

	
/**
 * Walks the whole subtree under the group, not the group itself, and sets enabled, focusable and
 * focusable-in-touch-mode together so disabled fields cannot take focus. For example, a layout
 * holding an EditText and a nested layout with a Button changes all three views.
 */
private void setViewTreeEnabled(ViewGroup layoutSet, boolean enabledState) {
		
		View view;
		
		for (int i = 0; i < layoutSet.getChildCount(); ++i) {
			view = layoutSet.getChildAt(i);
			view.setEnabled(enabledState);
			view.setFocusable(enabledState);
			view.setFocusableInTouchMode(enabledState);
			
			if (view instanceof ViewGroup) {
				setViewTreeEnabled((ViewGroup)view, enabledState);
			}
		}
	}

    @Override
	protected void onDestroy() {
		// Locating that is still running ends with the screen
		if (locationManager != null)
			stopLocationUpdates();
		super.onDestroy();
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    
    /**
     * The two setViewTreeEnabled calls must come after setContentView, since they look up views
     * from the inflated layout.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_fountain_offline);
		
		setViewTreeEnabled((LinearLayout) findViewById(R.id.special_adapter_layout), false);
		setViewTreeEnabled((LinearLayout) findViewById(R.id.bottom_layout), false);
		
		// Handle the location button
		 Button locationButton = (Button)findViewById(R.id.locationButton);
		 locationButton.setOnClickListener(new View.OnClickListener() {
		 		public void onClick(View v) {			    	
		 		    // Start finding the location
		 			requestLocation(AddFountainOffline.this);
		 		}
		 	});
		        
		 //editText to get the name of Nasoni, it is setup when the focus is lost
	   	EditText editText = (EditText)findViewById(R.id.name);	  	
	   	// Next, the IME_NULL action or a hardware Enter all move focus from name to notes; that
	   	// focus loss is what fires the focus listener below.
	   	editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	   	editText.setOnEditorActionListener(new OnEditorActionListener() {
		   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			   if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL ||
				       (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    
					EditText notesText = (EditText)findViewById(R.id.notes);
				
					// Leaving the name unlocks the notes, which are locked until then
					v.clearFocus();
			    	notesText.requestFocus();  
                    
                    return (true);
			   }
			   
			   return (false);
		   }
	   	});
	   	// Enabling happens only when focus leaves a non-empty name field. Clearing the name
	   	// afterwards does not disable bottom_layout again.
	   	editText.setOnFocusChangeListener(new OnFocusChangeListener() {
	   		public void onFocusChange(View v, boolean hasFocus) {

			    if(!hasFocus) {
			    	
				 	EditText editText = (EditText)findViewById(R.id.name);
	
				 	if(editText.getText().toString().length()>0){
				 		
				 		
				 		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.bottom_layout);
				 		setGroupEnabled(AddFountainOffline.this, linearlayout, true);
				 		
				 	}
			    }
			}
	   	});
	   	
		 //editText to get the notes of Nasoni, et up when the editor button is pressed
	   	EditText notesText = (EditText)findViewById(R.id.notes);		
	   	// Done, IME_NULL or Enter hides the keyboard and moves focus to the save button.
	   	notesText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	   	notesText.setOnEditorActionListener(new OnEditorActionListener() {
		   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			   if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL ||
				       (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    // toggleSoftInput flips the keyboard's visibility, so it hides the keyboard
                    // only when it is currently shown.
                    imm.toggleSoftInput(0, 0);
                    
                    Button button = (Button)findViewById(R.id.save_button);
                    
					button.requestFocus();  
                    
                    return (true);
			   }
			   
			   return (false);
		   }
	   	});
	   	
   	
	//add the save button
        Button save_button= (Button)findViewById(R.id.save_button);
 		
       	// The creation date is the current time and the status is 0. The double coordinates are
       	// narrowed to float, which keeps only about seven significant digits, so 41.9027835 is
       	// stored as roughly 41.90278.
       	save_button.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View v) {
     			Date date = Calendar.getInstance().getTime();
     			Date storingDate = new Date(0);
     			
     			String name = ((EditText)findViewById(R.id.name)).getText().toString();
     			String notes = ((EditText)findViewById(R.id.notes)).getText().toString();
     			Fountain newFountain = new Fountain((float)latitude, (float)longitude, name, notes, 0, date, storingDate);
     			saveFountain(newFountain);
     			
     			// The insert has already finished synchronously on the UI thread before the screen
     			// closes.
     			AddFountainOffline.this.finish();
     		}
     	});
	}
	
	 private void showProgressDialog()
	{
		 // The first call, or the first call after removeDialog(1), makes the activity build the
		 // dialog through onCreateDialog(1).
		 showDialog(1);
	}
	    
  @Override
  protected Dialog onCreateDialog(int id) {
	  
      // Only id 1 is built here; any other id gets the default result.
      if (id != 1) {
          return super.onCreateDialog(id);
      }
      
      // Create the progress dialog
      progressDialog = new ProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setIndeterminate(true);
      progressDialog.setTitle(R.string.lookingForLocation);
      progressDialog.setMessage(getResources().getString(R.string.findingYourPosition));
      

      // When the user presses cancel, stop locating
      OnClickListener cancelClick = new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
        	  // Cancel stops updates and removes the dialog, leaving any coordinates already shown
        	  // unchanged.
        	  AddFountainOffline.stopLocating(AddFountainOffline.this);
          }
      };
      progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(
		R.string.cancel), cancelClick);

      // Stop locating when the dialog is cancelled
      OnCancelListener cancelLocating = new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
        	  // Back or a touch outside the dialog cancels it and takes the same path as the
        	  // Cancel button.
        	  AddFountainOffline.stopLocating(AddFountainOffline.this);
          }
      };
      progressDialog.setOnCancelListener(cancelLocating);

      return progressDialog;
  }
  
    /**
     * Has three outcomes: no location service, or no provider that can start, shows the settings
     * dialog; otherwise updates run and the spinner is shown until a fix or a cancel.
     */
    private void requestLocation()
    {
        // Get the location manager
        try {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception ex) {
            locationManager = null;
        }
        
        if (locationManager == null) {
            showLocationSettingsDialog();
            return;
        }
        
        // Start finding the location
        if (!startLocationUpdates()) {
            showLocationSettingsDialog();
            return;
        }
        
        // Show progress dialog
        showProgressDialog();
    }
    /**
     * Like the other static helpers here, it only forwards to the instance method on the given
     * activity.
     */
    static void stopLocating(AddFountainOffline form)
    {
        form.cleanUpLocating();
    }
    static void setGroupEnabled(AddFountainOffline form, ViewGroup group, boolean enabledState)
    {
        form.setViewTreeEnabled(group, enabledState);
    }
       
    static void requestLocation(AddFountainOffline form)
    {
        form.requestLocation();
    }
    
    /**
     * Shows each value behind its string label, using Locale.US so the decimal separator is always
     * a dot. For example, latitude 41.9 shows as "41.900000" with "%1.6f", and an accuracy of 12.4
     * shows as "12m" with "%1.0fm".
     */
    private void handleLocation(Location location)
    {
        if (location != null) {
        	
            latitude = location.getLatitude();
            TextView textview = (TextView)findViewById(R.id.latitude);
            
			textview.setText(getResources().getString(
					R.string.latitude)
					+ " "
					+ String.format(Locale.US, "%1.6f",
							latitude));
			
            longitude = location.getLongitude();
            textview = (TextView)findViewById(R.id.longitude);
   		 	textview.setText(getResources().getString(
		            R.string.longitude) +
		            " " +
		            String.format(Locale.US, "%1.6f", longitude));
   		 	
            float accuracy = location.getAccuracy();
            textview = (TextView)findViewById(R.id.locationAccuracy);
		    textview.setText(getResources().getString(
	            R.string.accuracy) +
	            " " +
	            String.format(Locale.US, "%1.0fm", accuracy));
	    
          // Enable the layout now that the location is known
           setViewTreeEnabled((LinearLayout) findViewById(R.id.special_adapter_layout), true);	     
        }
        
        // Remove updates
        stopLocationUpdates();
        // Runs whether or not a fix arrived, so a null location from a disabled provider also
        // closes the spinner.
        dismissProgressDialog();
    }
    
    static void onLocationResult(AddFountainOffline form, Location location)
    {
        form.handleLocation(location);
    }
    	
   /** Insert a Nasoni to offline database (DB)
    * 
    * @param fountain The Fountain to be stored
    */
    public void saveFountain(Fountain fountain)
    {
 		
 		// The creation date is stored as epoch milliseconds, and the float coordinates go into the
 		// table's FLOAT columns.
 		ContentResolver cr = getContentResolver();
 		ContentValues newValues = new ContentValues();
 		
 		newValues.put("creation_date", fountain.creationDate.getTime());
 		newValues.put("latitude", fountain.latitude);
 		newValues.put("longitude", fountain.longitude);
 		newValues.put("name", fountain.name);
 		newValues.put("notes", fountain.notes);
 		newValues.put("status", fountain.status);

 		// CONTENT_URI is the only URI that NasoniProvider.insert accepts; any other URI ends in
 		// its SQLException.
 		cr.insert(NasoniProvider.CONTENT_URI, newValues);
 		
    }
	
}
