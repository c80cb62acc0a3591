/*
 * Robolectric tests of the offline fountain store. The add screen keeps the name locked until a
 * location fix arrives, then unlocks notes, and its save writes a row through NasoniProvider. The
 * list screen shows those rows and deletes them, asking first only for an unsent one. Sending a
 * row hands its id back to the main activity as the result code; the main activity then stamps the
 * row's storing date and adds a marker. The helpers fix, rows, insert, list and click are shared
 * by the tests, and the last test checks the provider's URI handling directly.
 */
package com.synerex.nasoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.nasoni.offlinemanagement.AddFountainOffline;
import com.synerex.nasoni.offlinemanagement.LocalNasoniActivity;
import com.synerex.nasoni.offlinemanagement.LocalNasoniFragment;
import com.synerex.nasoni.offlinemanagement.NasoniProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {
    /**
     * Builds a GPS fix at the shared test coordinates with the current time; the accuracy of 4.6 m
     * is what the add screen later shows rounded as "5m".
     */
    private static Location fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        l.setAccuracy(4.6F);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Queries the whole table with the default projection and order; the caller must close the
     * cursor.
     */
    private static Cursor rows(Context c) {
        return c.getContentResolver().query(NasoniProvider.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void recordOfflineLocatesThenUnlocksNameThenNotesAndSavesARow() {
        mdcNasoni main = startApp();
        // Fine location is granted before the screen opens, because the location button click
        // below is expected to start locating and show the progress dialog.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AddFountainOffline add = open(main, R.id.menu_add_offline, AddFountainOffline.class);
        EditText name = add.findViewById(R.id.name);
        // The name field starts locked; only a location fix unlocks it.
        assertFalse(name.isEnabled());
        add.findViewById(R.id.locationButton).performClick();
        // the progress dialog (Robolectric's removeDialog forgets a dialog without closing it)
        assertTrue(shadowOf(add).getDialogById(1).isShowing());

        LocationManager lm = (LocationManager) add.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches the screen's listener; idling the main looper runs the posted
        // work, so the dialog removal and the field updates are visible to the asserts.
        shadowOf(lm).simulateLocation(fix());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(add).getDialogById(1));
        assertEquals("Latitude: 41.904321", ((TextView) add.findViewById(R.id.latitude)).getText().toString());
        assertEquals("Accuracy: 5m", ((TextView) add.findViewById(R.id.locationAccuracy)).getText().toString());
        assertTrue(name.isEnabled());
        // A fix alone does not enable saving; a name must be entered first.
        assertFalse(add.findViewById(R.id.save_button).isEnabled());

        name.requestFocus();
        name.setText("Fontanella");
        // The IME "next" action on the name is what unlocks the notes field and moves focus to it.
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        EditText notes = add.findViewById(R.id.notes);
        assertTrue(notes.isEnabled());
        assertTrue(notes.hasFocus());
        notes.setText("cold");
        add.findViewById(R.id.save_button).performClick();
        // A successful save finishes the screen.
        assertTrue(add.isFinishing());

        Cursor c = rows(add);
        assertTrue(c.moveToFirst());
        // In the default projection, column 1 holds the latitude, 3 the name and 4 the notes, and
        // column 7 stays null for a freshly recorded row.
        assertEquals("Fontanella", c.getString(3));
        assertEquals("cold", c.getString(4));
        // The tolerance is needed because the latitude is read back as a float.
        assertEquals(LAT, c.getFloat(1), 1e-5);
        assertTrue(c.isNull(7));
        c.close();
    }

    @Test
    public void withNoProviderTheLocationSettingsAreOfferedAndCancelOrLeavingStopsLocating() {
        mdcNasoni main = startApp();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AddFountainOffline add = open(main, R.id.menu_add_offline, AddFountainOffline.class);
        LocationManager lm = (LocationManager) add.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and passive disabled, no provider is left, so clicking locate offers the
        // location settings instead of starting to locate.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        add.findViewById(R.id.locationButton).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.locationNotAvailableTitle), shadowOf(settings).getTitle().toString());
        // The positive button starts the system location source settings activity.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(add).getNextStartedActivity().getAction());

        // With GPS back on, the click shows the progress dialog; its negative button cancels
        // locating, so a fix arriving later must leave the name locked.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        add.findViewById(R.id.locationButton).performClick();
        ((AlertDialog) shadowOf(add).getDialogById(1)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(add).getDialogById(1));
        shadowOf(lm).simulateLocation(fix());
        ShadowLooper.idleMainLooper();
        assertFalse(add.findViewById(R.id.name).isEnabled());

        // A second, separately controlled instance is used so its lifecycle can be ended;
        // destroying it after a locate click must unregister every location listener.
        ActivityController<AddFountainOffline> left = Robolectric.buildActivity(AddFountainOffline.class).setup();
        left.get().findViewById(R.id.locationButton).performClick();
        lm = (LocationManager) left.get().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        left.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Puts a row with a fixed creation date, the shared coordinates and status 0. The storing date
     * is put only when positive, so passing 0 leaves it unset, which the later tests read as an
     * unsent row. The returned id is parsed from the last path segment of the inserted row's URI.
     */
    private static int insert(Context c, String name, long storingDate) {
        ContentValues v = new ContentValues();
        v.put("creation_date", 1700000000000L);
        v.put("latitude", LAT);
        v.put("longitude", LNG);
        v.put("name", name);
        v.put("notes", "notes of " + name);
        v.put("status", 0);
        if (storingDate > 0)
            v.put("storing_date", storingDate);
        return Integer.parseInt(c.getContentResolver().insert(NasoniProvider.CONTENT_URI, v).getLastPathSegment());
    }

    /**
     * Looks up the list fragment in the host and waits for its adapter to hold exactly the
     * expected number of rows, since the rows load asynchronously. The tests also call it only to
     * wait for a deletion to take effect.
     */
    private static ListView list(LocalNasoniActivity host, int rows) {
        LocalNasoniFragment fragment = (LocalNasoniFragment) host.getSupportFragmentManager().findFragmentById(R.id.offline_list);
        waitUntil(() -> fragment.getListAdapter().getCount() == rows);
        return fragment.getListView();
    }

    /**
     * Builds the row view fresh and fires an item click with the adapter's own id for that
     * position; the details dialog the click opens is the latest alert dialog.
     */
    private static AlertDialog click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void offlineListShowsTheRowsAndDeletesAskingFirstForAnUnsentOne() {
        mdcNasoni main = startApp();
        insert(main, "unsent", 0);
        insert(main, "sent", 1700000100000L);
        LocalNasoniActivity host = open(main, R.id.menu_offline_list, LocalNasoniActivity.class);
        // The unsent row comes first and the sent row second; the positions used below depend on
        // that order.
        ListView list = list(host, 2);
        // the list's own tip
        assertEquals(host.getString(R.string.tip_maptype),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tip_text)).getText().toString());
        View sentRow = list.getAdapter().getView(1, null, list);
        // A row with a storing date gets a green background.
        assertEquals(Color.GREEN, ((ColorDrawable) sentRow.findViewById(R.id.layout_background).getBackground()).getColor());
        assertEquals("sent", ((TextView) sentRow.findViewById(R.id.fountainName)).getText().toString());
        // the sent row's view, reused for the unsent row, shows no storing date
        View reused = list.getAdapter().getView(0, sentRow, list);
        assertEquals("", ((TextView) reused.findViewById(R.id.storingDate)).getText().toString());

        AlertDialog details = click(list, 1);
        assertTrue(shadowOf(details).getMessage().toString().contains(host.getString(R.string.synchronizedLabel)));
        // The send button is hidden for a row that is already stored.
        assertFalse(details.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        // The neutral button deletes a sent row at once, with no confirmation, so the list drops
        // to one row.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        list(host, 1);

        details = click(list, 0);
        assertTrue(shadowOf(details).getMessage().toString().contains(host.getString(R.string.notSynchronizedLabel)));
        // For an unsent row, the neutral button first opens a confirmation; only its positive
        // button deletes the row.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.nasoniNoStored), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        list(host, 0);
    }

    @Test
    public void selectedUnsentFountainIsSentAndMarkedStored() {
        mdcNasoni main = startApp();
        // The user logs in first, since the send path is expected to mark the row as stored.
        login(main, "bob", "pw");
        int id = insert(main, "unsent", 0);
        LocalNasoniActivity host = open(main, R.id.menu_offline_list, LocalNasoniActivity.class);
        // The positive button of an unsent row's details dialog sends that row: the list screen
        // finishes with the row id as its result code.
        click(list(host, 1), 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(host.isFinishing());
        assertEquals(id, shadowOf(host).getResultCode());

        // The list screen's result is handed to the main activity by hand, with the row id as the
        // result code.
        shadowOf(main).receiveResult(new Intent(main, LocalNasoniActivity.class), id, null);
        settle();
        // After the send, the row's storing date is set and the map has a single marker carrying
        // the row's name.
        assertTrue(LocalNasoniFragment.loadFountain(main, id).storingDate.getTime() > 0);
        assertEquals(1, main.mapController.nasoniMarkers.size());
        assertEquals("unsent", main.mapController.nasoniMarkers.get(0).title);
    }

    @Test
    public void refusedSendLeavesTheRowUnsent() {
        mdcNasoni main = startApp();
        int id = insert(main, "unsent", 0);
        // There is no login in this test, so the same result code must leave the row's storing
        // date at 0.
        open(main, R.id.menu_offline_list, LocalNasoniActivity.class);
        shadowOf(main).receiveResult(new Intent(main, LocalNasoniActivity.class), id, null);
        settle();
        assertEquals(0, LocalNasoniFragment.loadFountain(main, id).storingDate.getTime());
    }

    @Test
    public void providerServesTheTableAndARowAndRefusesOtherUris() {
        // The provider is exercised through the application's resolver, without starting any
        // activity.
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        int a = insert(app, "a", 0);
        insert(app, "b", 0);
        Uri row = ContentUris.withAppendedId(NasoniProvider.CONTENT_URI, a);
        // The table URI reports the directory type and a row URI reports the item type.
        assertEquals("vnd.android.cursor.dir/vnd.mdc.nasoni", cr.getType(NasoniProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.mdc.nasoni", cr.getType(row));

        Cursor c = cr.query(NasoniProvider.CONTENT_URI, new String[] {"name"}, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
        c = cr.query(row, new String[] {"name"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("a", c.getString(0));
        // The row URI limits the query to that single row, even with no selection given.
        assertEquals(1, c.getCount());
        c.close();

        ContentValues v = new ContentValues();
        v.put("name", "renamed");
        // a caller's condition narrows the row, it does not widen it
        assertEquals(1, cr.update(row, v, "1 OR 1", null));
        // The row id and the caller's condition must both match, so a condition that excludes row
        // a changes or deletes nothing.
        assertEquals(0, cr.update(row, v, "name = 'b'", null));
        assertEquals(0, cr.delete(row, "name = 'b'", null));
        assertEquals(1, cr.delete(row, null, null));
        // Only row b is left, so deleting the whole table with no selection removes one row.
        assertEquals(1, cr.delete(NasoniProvider.CONTENT_URI, null, null));

        try {
            // Inserting into a row URI is refused with an SQLException.
            cr.insert(row, v);
            fail();
        } catch (SQLException expected) {
        }
        // A path the provider does not match makes both delete and update throw
        // IllegalArgumentException.
        Uri other = Uri.parse("content://com.synerex.provider.nasoni/other");
        try {
            cr.delete(other, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            cr.update(other, v, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
