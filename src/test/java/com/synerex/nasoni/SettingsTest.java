/*
 * Tests of the settings screen and the start-up tips. On pause, the settings screen writes the map
 * style and track choice into the default preferences; the main activity applies them when it
 * resumes. At start, the stored values are read into mdcPreferences' static fields, and the marker
 * icon is chosen from them. The splash shows first, then the intro tips one after another; each
 * tip's checkbox and the menu's off and on entries decide which tips show at later starts.
 */
package com.synerex.nasoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void leavingTheSettingsStoresThemAndTheMapAppliesThemWhenItResumes() {
        // Two points are seeded with different flags, and at slightly different positions, so the
        // marker left after hiding can be told apart.
        seed(2, LAT, LNG, false);
        seed(1, LAT + 0.001, LNG + 0.001, true);
        ActivityController<mdcNasoni> main = Robolectric.buildActivity(mdcNasoni.class).setup();
        waitUntil(() -> main.get().mapController != null);
        settle();
        assertEquals(2, main.get().mapController.nasoniMarkers.size());

        // The main activity is paused while the settings screen is in front, so its later resume
        // is what applies the new settings.
        main.pause();
        ActivityController<mdcPreferences> settings = Robolectric.buildActivity(mdcPreferences.class,
                new android.content.Intent(main.get(), mdcPreferences.class)).setup();
        mdcPreferences screen = settings.get();
        assertTrue(((RadioButton) screen.findViewById(R.id.pref_radio_show)).isChecked());
        assertEquals(R.id.map_style_normal, ((RadioGroup) screen.findViewById(R.id.map_styles)).getCheckedRadioButtonId());
        ((RadioButton) screen.findViewById(R.id.pref_radio_hide)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.map_style_satellite)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.pref_track_checkbox)).setChecked(true);
        // Pausing the settings screen is what writes the choices; satellite is stored as style 2.
        settings.pause();
        assertEquals(2, prefs().getInt("map_style2", -1));
        assertTrue(prefs().getBoolean("SAVE_TRACK_PREF", false));

        // On resume, the map switches to the marker2 icon and keeps only the point seeded with the
        // true flag.
        main.resume();
        settle();
        assertEquals(R.drawable.marker2, NasoniMapController.markerIcon);
        assertEquals(1, main.get().mapController.nasoniMarkers.size());
        assertEquals(LAT + 0.001, main.get().mapController.nasoniMarkers.get(0).position.latitude, 1e-5);
    }

    @Test
    public void startReadsTheStoredSettingsAndEachStyleChecksItsOwnButton() {
        prefs().edit().putInt("map_style2", 4).putBoolean("SAVE_TRACK_PREF", true).commit();
        startApp();
        assertEquals(4, mdcPreferences.mapStyle);
        assertTrue(mdcPreferences.saveTrack);
        assertEquals(R.drawable.marker2, NasoniMapController.markerIcon);

        // Indexed by stored style: both 0 and 1 check the normal button.
        int[] buttons = {R.id.map_style_normal, R.id.map_style_normal, R.id.map_style_satellite,
                R.id.map_style_terrain, R.id.map_style_none};
        for (int style = 0; style <= 4; style++) {
            prefs().edit().putInt("map_style2", style).commit();
            // The static field is set as well, because the settings screen is expected to check
            // the button that matches it.
            mdcPreferences.mapStyle = style;
            ActivityController<mdcPreferences> settings = Robolectric.buildActivity(mdcPreferences.class).setup();
            RadioGroup group = settings.get().findViewById(R.id.map_styles);
            assertEquals(buttons[style], group.getCheckedRadioButtonId());
            settings.pause();
            // the normal button stores style 1
            assertEquals(Math.max(style, 1), prefs().getInt("map_style2", -1));
        }
    }

    /**
     * Sets the tip's checkbox, presses OK and idles the looper so that the next tip, if any, is
     * already showing when this returns.
     */
    private static AlertDialog okTip(boolean tick) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(tick);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String shownText() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tip_text)).getText().toString();
    }

    @Test
    public void splashShowsOncePerVersionThenTheIntroTipsFollowInTurn() {
        mdcNasoni activity = startApp();
        ImageButton logo = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.image_logobutton);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertTrue(logo.getDrawable() != null);
        assertEquals(activity.getString(R.string.splash_message), shownText());
        // The count is taken before OK so that the check below can show the splash opens exactly
        // one further dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        okTip(true);
        // Ticking the splash stores 1 under splashTip, which keeps it from showing again.
        assertEquals(1, prefs().getInt("splashTip", 0));
        // the splash's OK opens tip 0 alone
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        int[] intro = {R.string.tip_wait, R.string.tip_initial, R.string.tip_addnasoni, R.string.tip_launchpad,
                R.string.tip_locatorbutton};
        // Each intro tip confirmed without a tick leads to the next one; after the last, no tip is
        // left showing.
        for (int text : intro) {
            assertEquals(activity.getString(text), shownText());
            okTip(false);
        }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the same version again: no splash, the tips at once
        activity = startApp();
        assertEquals(activity.getString(R.string.tip_wait), shownText());
    }

    @Test
    public void aTipTurnedOffIsSkippedAndStaysOff() {
        mdcNasoni activity = startApp();
        // The splash is ticked and tip 0 is confirmed unticked, which brings up tip 1.
        okTip(true);
        okTip(false);
        assertEquals(activity.getString(R.string.tip_initial), shownText());
        // Ticking tip 1 stores false under tip1 and moves on to tip 2.
        okTip(true);
        assertFalse(prefs().getBoolean("tip1", true));
        assertEquals(activity.getString(R.string.tip_addnasoni), shownText());

        // the next start skips tip 1 and shows the ones after it
        activity = startApp();
        int[] intro = {R.string.tip_wait, R.string.tip_addnasoni, R.string.tip_launchpad, R.string.tip_locatorbutton};
        for (int text : intro) {
            assertEquals(activity.getString(text), shownText());
            okTip(false);
        }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theMenuTurnsAllTipsOffAndOn() {
        mdcNasoni activity = startApp();
        RoboMenu menu = menu(activity);
        // The menu's tips-off entry is selected through the activity's own handler.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_tips_off));
        // the splash is left without a tick, so it shows again at each start
        int shown = ShadowDialog.getShownDialogs().size();
        startApp();
        assertEquals(activity.getString(R.string.splash_message), shownText());
        okTip(false);
        // Only the splash was added, so with tips off its OK opens no intro tip.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // After tips are turned back on, the splash still shows because it was never ticked, and
        // its OK leads straight to the first intro tip.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_tips_on));
        startApp();
        okTip(false);
        assertEquals(activity.getString(R.string.tip_wait), shownText());
    }
}
