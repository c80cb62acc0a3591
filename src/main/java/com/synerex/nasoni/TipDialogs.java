/*
 * Shows one-off hint dialogs and a welcome splash for each app version, and reports their closing
 * to the owning activity through onTipClosed. Each tip is an index into two parallel arrays, one
 * for the message and one for the enabled flag. The flags are kept in default shared preferences
 * under the keys tip0 to tip6 and default to enabled. The context given to the constructor must be
 * the mdcNasoni activity, since closings are sent by casting it. While the splash is open, tip 0
 * is held back.
 */
package com.synerex.nasoni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

public class TipDialogs
{
	/**
	 * Indexed by tip number; it must stay the same length as tipEnabled.
	 */
	int[] tipMessages = { R.string.tip_wait, R.string.tip_initial, R.string.tip_addnasoni,
			R.string.tip_launchpad, R.string.tip_locatorbutton, R.string.tip_maptype, R.string.tip_firststart
	};

	boolean[] tipEnabled = { true, true, true, true, true, true, true };

	/**
	 * True only while the splash dialog is open; showTip refuses tip 0 during that time.
	 */
	boolean splashShowing = false;

	static void afterSplash(TipDialogs td)
	{
		td.showIntroTip();
	}

	/**
	 * Returns -1 on any failure, which keeps the splash from showing.
	 */
	private int getVersionCode()
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			System.out.println("NameNotFoundException");
			return -1; // should never happen
		}
		catch (Exception ex)
		{
			System.out.println("Unexpected exception getting version number");
			return -1;
		}
	}

	private void showIntroTip()
	{
		((mdcNasoni) context).onTipClosed(-1);
	}

	void disableAllTips()
	{
		for (int i = 0; i < tipEnabled.length; ++i)
			tipEnabled[i] = false;
		saveTipPreferences();
	}

	void enableAllTips()
	{
		for (int i = 0; i < tipEnabled.length; ++i)
			tipEnabled[i] = true;
		saveTipPreferences();
	}

	public void loadTipPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i = 0; i < tipEnabled.length; ++i)
		{
			String n = "tip" + String.valueOf(i);
			tipEnabled[i] = prefs.getBoolean(n, true);
		}
	}

	/**
	 * tip must be from 0 to 6. Returns true only when a dialog is shown; disabled tips, and tip 0
	 * during the splash, return false.
	 */
	public boolean showTip(Context c, final int tip)
	{
		if (tip == 0 && splashShowing)
			return false;

		if (tipEnabled[tip])
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			View dialogLayout = View.inflate(c, R.layout.tipdialog, null);
			TextView textView = (TextView) dialogLayout.findViewById(R.id.tip_text);
			textView.setText(tipMessages[tip]);
			builder.setView(dialogLayout);
			builder.setTitle(R.string.dialog_tip_title);
			final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);
			builder.setPositiveButton(R.string.dialog_tip_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// The flag is saved on every OK, ticked or not, but only tips 0 to 4 notify
					// the activity.
					if (checkBox.isChecked())
						tipEnabled[tip] = false;
					saveTipPreference(tip);
					if (!(tip == 0 || tip == 1 || tip == 2 || tip == 3 || tip == 4))
						return;
					((mdcNasoni) context).onTipClosed(tip);

				}
			});
			builder.show();
			return true;
		}
		return false;
	}

	Context context;

	public TipDialogs(Context context)
	{
		super();
		this.context = context;
	}

	public void showSplash(mdcNasoni activity)
	{
		String splash = activity.getResources().getString(R.string.splash_message);
		showSplashTip(activity, splash);
	}

	/**
	 * Shows the splash only when the version stored under splashTip is below the current one. With
	 * nothing stored (0) and version 12, it shows; once OK is pressed with the box ticked, 12 is
	 * stored and the splash stays hidden until a higher version. Otherwise the activity is told at
	 * once with -1.
	 */
	public void showSplashTip(final mdcNasoni activity, final String tip)
	{
		splashShowing = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int vc = prefs.getInt("splashTip", 0);
		final int versionCode = getVersionCode();
		if (versionCode > -1 && vc < versionCode)
		{
			splashShowing = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View dialogLayout = View.inflate(activity, R.layout.tipdialog, null);
			ImageButton logo = (ImageButton) dialogLayout.findViewById(R.id.image_logobutton);
			SplashLogo.show(activity, logo);
			TextView textView = (TextView) dialogLayout.findViewById(R.id.tip_text);
			textView.setText(tip);
			builder.setView(dialogLayout);
			builder.setTitle(R.string.dialog_welcome_title);
			final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkbox);
			checkBox.setText(R.string.dialog_tip_checkbox);
			builder.setPositiveButton(R.string.dialog_tip_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (checkBox.isChecked())
					{
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(context.getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("splashTip", versionCode);
						editor.commit();
					}
					((mdcNasoni) context).onTipClosed(-1);
					splashShowing = false;
					afterSplash(TipDialogs.this);
				}
			});
			// Dismissing without OK also ends the splash but stores no version, so the splash
			// appears again next time.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						splashShowing = false;
						afterSplash(TipDialogs.this);
					}
			});
			builder.show();
		}
		else
		{
			((mdcNasoni) context).onTipClosed(-1);
		}
	}

	/**
	 * Saves only this one flag; commit writes synchronously.
	 */
	void saveTipPreference(int tip)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String n = "tip" + String.valueOf(tip);
		editor.putBoolean(n, tipEnabled[tip]);
		editor.commit();
	}

	void saveTipPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < tipEnabled.length; ++i)
		{
			String n = "tip" + String.valueOf(i);
			editor.putBoolean(n, tipEnabled[i]);
		}
		editor.commit();
	}

}
