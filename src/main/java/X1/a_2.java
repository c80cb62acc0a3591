package X1;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.synerex.nasoni.R;

/**
 * The splash's logo.
 */
public class a_2 {
    /** Gives the splash's logo button its image and shows it. */
    public static void c(Activity activity, ImageButton logo) {
        logo.setImageResource(R.drawable.logo);
        logo.setVisibility(View.VISIBLE);
    }
}
