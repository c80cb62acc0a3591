package com.synerex.nasoni;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

/**
 * The splash's logo.
 */
public class SplashLogo {
    /** Gives the splash's logo button its image and shows it. */
    public static void show(Activity activity, ImageButton logo) {
        logo.setImageResource(R.drawable.logo);
        logo.setVisibility(View.VISIBLE);
    }
}
