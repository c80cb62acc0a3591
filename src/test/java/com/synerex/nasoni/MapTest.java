package com.synerex.nasoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {
    private static final double KM = 0.00899321585893631;

    @Test
    public void startLoadsTheFountainsAroundTheCentreAndHighlightsTheSquare() {
        seed(12, LAT, LNG, false);
        mdcNasoni activity = startApp();
        assertEquals(12, activity.mapController.nasoniMarkers.size());
        assertNear(new LatLng(LAT, LNG), activity.mapController.getCameraTarget());
        List<LatLng> area = activity.mapController.highlightArea.getPoints();
        assertEquals(LAT + KM, area.get(0).latitude, 1e-5);
        assertEquals(LNG - KM, area.get(0).longitude, 1e-5);
        assertEquals(LAT - KM, area.get(2).latitude, 1e-5);
        assertEquals(LNG + KM, area.get(2).longitude, 1e-5);
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    @Test
    public void fewerThanTenFountainsFallBackToTheNearestAndGrowTheBounds() {
        seed(3, LAT, LNG, false);
        server.addFountain("far", "", LAT + 0.02, LNG, "ann", false);
        mdcNasoni activity = startApp();
        assertEquals(4, activity.mapController.nasoniMarkers.size());
        List<LatLng> area = activity.mapController.highlightArea.getPoints();
        assertEquals(LAT + 0.02, area.get(2).latitude, 1e-5);
        assertEquals(LAT - KM, area.get(0).latitude, 1e-5);
    }

    @Test
    public void movingTheCameraMoreThanAKilometreReloadsThereAndTheNextStartReturns() {
        seed(12, LAT, LNG, false);
        seed(10, LAT + 0.1, LNG, false);
        mdcNasoni activity = startApp();
        // 0.006 north and 0.006 east: 0.0085 degrees, under the margin
        activity.mapController.animateCameraTo(new LatLng(LAT + 0.006, LNG + 0.006));
        settle();
        assertNear(new LatLng(LAT, LNG), activity.lastCenter);
        LatLng away = new LatLng(LAT + 0.1, LNG);
        activity.mapController.animateCameraTo(away);
        settle();
        assertEquals(away, activity.lastCenter);
        assertEquals(10, activity.mapController.nasoniMarkers.size());
        assertTrue(activity.mapController.nasoniMarkers.get(0).position.latitude > LAT + 0.09);

        // the centre is stored when the screen pauses and the next start goes back to it
        app.pause();
        assertNear(away, startApp().mapController.getCameraTarget());
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void followMyLocationShowsAndFollowsTheOwnMarkerUntilStopped() throws Exception {
        mdcNasoni activity = startApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT + 0.001, LNG, 5));
        RoboMenu menu = menu(activity);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_locate));
        settle();
        NasoniMapController c = activity.mapController;
        assertEquals(LAT + 0.001, c.myLocationMarker.getPosition().latitude, 1e-9);
        assertEquals(c.myLocationMarker.getPosition(), c.getCameraTarget());

        shadowOf(lm).simulateLocation(fix(LAT + 0.002, LNG, 12));
        settle();
        assertEquals(LAT + 0.002, c.myLocationMarker.getPosition().latitude, 1e-9);
        assertEquals(LAT + 0.002, c.getCameraTarget().latitude, 1e-9);
        assertTrue(c.myLocationMarker.getSnippet().contains("gps"));
        assertTrue(c.myLocationMarker.getSnippet().contains("12.0m"));
        // the location client connecting again leaves one own marker on the map
        app.pause().stop().start().resume();
        settle();
        assertEquals(1, markersOnMap(c).size());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_locate));
        shadowOf(lm).simulateLocation(fix(LAT + 0.003, LNG, 12));
        settle();
        assertEquals(LAT + 0.002, c.getCameraTarget().latitude, 1e-9);
    }

    /** The markers on the map stand-in that the controller draws on. */
    private static List<?> markersOnMap(NasoniMapController c) throws Exception {
        Field map = NasoniMapController.class.getDeclaredField("map");
        Field markers = GoogleMap.class.getDeclaredField("markers");
        map.setAccessible(true);
        markers.setAccessible(true);
        return (List<?>) markers.get(map.get(c));
    }

    @Test
    public void followingWithoutPermissionAsksForItThenStarts() {
        mdcNasoni activity = startApp();
        RoboMenu menu = menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_locate));
        assertNull(activity.mapController.myLocationMarker);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(activity.mapController.myLocationMarker);
    }

    @Test
    public void nearestFountainCountsLongitudeByTheCosineOfTheLatitude() {
        // 0.01 east counts as 0.0074: nearer than 0.009 north
        server.addFountain("north", "", LAT + 0.009, LNG, "ann", false);
        server.addFountain("east", "", LAT, LNG + 0.01, "ann", false);
        mdcNasoni activity = startApp();
        RoboMenu menu = menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_nearest));
        // the bounds of the camera's place and the nearest fountain: their centre
        assertEquals(LAT, activity.mapController.getCameraTarget().latitude, 1e-5);
        assertEquals(LNG + 0.005, activity.mapController.getCameraTarget().longitude, 1e-5);
    }

    private static AlertDialog tap(mdcNasoni activity, int index) {
        Fountain f = activity.mapController.nasoniMarkers.get(index);
        activity.mapController.onMarkerClick(f.marker);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void markerDialogNavigatesOrSaysThereIsNoAppAndOpensStreetView() {
        seed(1, LAT, LNG, false);
        mdcNasoni activity = startApp();
        AlertDialog dialog = tap(activity, 0);
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("f0"));

        dialog.findViewById(R.id.navigator).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertTrue(navigation.getData().toString().startsWith("google.navigation:ll=41.9043"));
        assertTrue(navigation.getData().toString().endsWith("&mode=w"));

        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.navigator).performClick();
        assertEquals(activity.getString(R.string.OutServiceApp), ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.streetView).performClick();
        Intent street = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        assertEquals(LAT, street.getDoubleExtra("latitude", 0), 1e-5);
    }

    @Test
    public void confirmStoresTheFountainAgainAsTheLoggedInUser() {
        seed(1, LAT, LNG, false);
        mdcNasoni activity = startApp();
        login(activity, "bob", "pw");
        tap(activity, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, activity.mapController.nasoniMarkers.size());
        assertEquals("bob", activity.mapController.nasoniMarkers.get(0).road);
    }

    @Test
    public void deleteThenRestoreWithDeletedFountainsShown() {
        seed(2, LAT, LNG, false);
        mdcNasoni activity = startApp();
        login(activity, "bob", "pw");
        tap(activity, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(1, activity.mapController.nasoniMarkers.size());

        mdcPreferences.nasoniShown = false;
        activity.reloadPoints(activity.lastCenter);
        settle();
        assertEquals(1, activity.mapController.nasoniMarkers.size());
        AlertDialog dialog = tap(activity, 0);
        assertNull(dialog.findViewById(R.id.navigator));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.mapController.nasoniMarkers.isEmpty());
    }

    @Test
    public void actionsOfAUserNotLoggedInAreRefused() {
        seed(1, LAT, LNG, false);
        mdcNasoni activity = startApp();
        List<String> shown = new ArrayList<>();
        activity.statusView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        tap(activity, 0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(shown.contains(activity.getString(R.string.need_privileges2)));
        assertEquals(1, activity.mapController.nasoniMarkers.size());
    }

    @Test
    public void streetViewTurnsToFaceTheFountainOrClosesWithoutAPanorama() {
        Intent intent = new Intent().putExtra("latitude", LAT).putExtra("longitude", LNG);
        StreetViewActivity street = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(street.panorama);
        // A panorama south of the fountain looks north, one west of it looks east
        street.onStreetViewPanoramaChange(new StreetViewPanoramaLocation(new LatLng(LAT - 0.001, LNG)));
        assertEquals(0, street.panorama.getPanoramaCamera().bearing, 0.01);
        street.onStreetViewPanoramaChange(new StreetViewPanoramaLocation(new LatLng(LAT, LNG - 0.001)));
        assertEquals(90, street.panorama.getPanoramaCamera().bearing, 0.01);
        street.onStreetViewPanoramaChange(new StreetViewPanoramaLocation(new LatLng(LAT + 0.001, LNG)));
        assertEquals(180, street.panorama.getPanoramaCamera().bearing, 0.01);
        assertFalse(street.isFinishing());

        street.onStreetViewPanoramaChange(null);
        assertEquals(street.getString(R.string.streetview), ShadowToast.getTextOfLatestToast());
        assertTrue(street.isFinishing());
    }
}
