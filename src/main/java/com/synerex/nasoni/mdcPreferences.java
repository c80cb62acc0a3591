/*
 * Settings screen for whether fountains are shown, which map style is used and whether a track is
 * saved. onCreate loads the values into the controls, and onPause writes them back to static
 * fields that other code reads, and partly to default shared preferences. describePreferences
 * builds a plain-text report of the stored and current settings, followed by the device build
 * data.
 */
package com.synerex.nasoni;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

public class mdcPreferences extends androidx.appcompat.app.AppCompatActivity
{
	RadioButton nasoniShownRadio = null;
	RadioButton noNasoniRadio = null;
	RadioGroup mapStyleGroup = null;
	/**
	 * Maps a style number to its radio id; 0 and 1 both select the normal style.
	 */
	SparseIntArray styleIdToResId = null;
	/**
	 * Reverse of styleIdToResId, with one entry for each radio.
	 */
	SparseIntArray resIdToStyle = null;
	CheckBox saveTrackCheckBox = null;
	
	/**
	 * Static, so these values outlive the activity instance and are shared across the process;
	 * they start from these defaults in a new process.
	 */
	static boolean nasoniShown = true;
	static int mapStyle = 1;
	static boolean saveTrack = false;
	
	/**
	 * Reads the stored values, using defaults for missing keys, adds the static fields as they are
	 * now, then lists the Build fields one per line.
	 */
	public static String describePreferences(SharedPreferences preferences)
	{
		String ret = "";
		ret += "\n USER_NAME = " + preferences.getString("username", "");
		ret += "\n STORE_USER_DATA = " + preferences.getBoolean("storeuserdata", false);
		ret += "\n LOGIN_AT_START = " + preferences.getBoolean("loginatstart", false);
		ret += "\n MAP_CENTER_XD = " + preferences.getFloat("mapcenterxd", 0);
		ret += "\n MAP_CENTER_YD = " + preferences.getFloat("mapcenteryd", 0);
		ret += "\n NASONI_SHOWN = " + nasoniShown;
		ret += "\n MAP_STYLE_PREF2 = " + preferences.getInt("map_style2", -1);
		ret += "\n MAP_STYLE = " + mapStyle;
		ret += "\n SAVE_TRACK_PREF = " + saveTrack;
		ret += "\n\nAndroid device data:";
		ret += "\n" + android.os.Build.BOARD;
		ret += "\n" + android.os.Build.BRAND;
		ret += "\n" + android.os.Build.CPU_ABI;
		ret += "\n" + android.os.Build.DEVICE;
		ret += "\n" + android.os.Build.DISPLAY;
		ret += "\n" + android.os.Build.FINGERPRINT;
		ret += "\n" + android.os.Build.HOST;
		ret += "\n" + android.os.Build.ID;
		ret += "\n" + android.os.Build.MANUFACTURER;
		ret += "\n" + android.os.Build.MODEL;
		ret += "\n" + android.os.Build.PRODUCT;
		ret += "\n" + android.os.Build.TAGS;
		ret += "\n" + android.os.Build.TIME;
		ret += "\n" + android.os.Build.TYPE;
		ret += "\n" + android.os.Build.USER;
		ret += "\n\n";
		return ret;
	}

	/**
	 * If no style radio is checked, SparseIntArray.get returns 0 for the -1 id. nasoniShown only
	 * updates the static field, while the style and the track flag also go to preferences.
	 */
	private void savePreferences()
	{
		nasoniShown = nasoniShownRadio.isChecked();
		mapStyle = resIdToStyle.get(mapStyleGroup.getCheckedRadioButtonId());
		saveTrack = saveTrackCheckBox.isChecked();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("map_style2", mapStyle);
		editor.putBoolean("SAVE_TRACK_PREF", saveTrack);
		editor.commit();
	}

	/**
	 * Checks the radio for the stored map_style2 value (default 1) and sets the track box from the
	 * static flag.
	 */
	private void initViews()
	{
		mapStyleGroup = (RadioGroup) findViewById(R.id.map_styles);
		styleIdToResId = new SparseIntArray();
		styleIdToResId.put(1, R.id.map_style_normal);
		styleIdToResId.put(0, R.id.map_style_normal);
		styleIdToResId.put(2, R.id.map_style_satellite);
		styleIdToResId.put(3, R.id.map_style_terrain);
		styleIdToResId.put(4, R.id.map_style_none);
		resIdToStyle = new SparseIntArray();
		resIdToStyle.put(R.id.map_style_none, 4);
		resIdToStyle.put(R.id.map_style_normal, 1);
		resIdToStyle.put(R.id.map_style_satellite, 2);
		resIdToStyle.put(R.id.map_style_terrain, 3);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int defMapStyle = prefs.getInt("map_style2", 1);
		mapStyleGroup.check(styleIdToResId.get(defMapStyle));
		saveTrackCheckBox = (CheckBox) findViewById(R.id.pref_track_checkbox);
		saveTrackCheckBox.setChecked(saveTrack);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prefs);
		Toolbar tb = (Toolbar) findViewById(R.id.action_bar);
		setSupportActionBar(tb);
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
		}
		initViews();
		nasoniShownRadio = (RadioButton) findViewById(R.id.pref_radio_show);
		nasoniShownRadio.setChecked(nasoniShown);
		noNasoniRadio = (RadioButton) findViewById(R.id.pref_radio_hide);
		noNasoniRadio.setChecked(!nasoniShown);
		// This second check follows the static mapStyle and overrides the stored style when the
		// two differ.
		int radId = R.id.pref_radio_hide;
		switch (mapStyle)
		{
		case 1:
			radId = R.id.map_style_normal;
			break;
		case 4:
			radId = R.id.map_style_none;
			break;
		case 2:
			radId = R.id.map_style_satellite;
			break;
		case 3:
			radId = R.id.map_style_terrain;
			break;
		}
		((RadioButton) findViewById(radId)).setChecked(true);
	}

	/**
	 * Saves before the superclass pause, so the settings are stored whenever the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		savePreferences();
		super.onPause();
	}

}
