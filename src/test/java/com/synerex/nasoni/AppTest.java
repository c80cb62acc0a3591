package com.synerex.nasoni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import fountainserver.FountainServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the fountain server stand-in and points the app at it through the JVM's proxy settings;
 * starts the main screen and waits for the app's requests.
 */
public abstract class AppTest {
    protected FountainServer server;
    protected ActivityController<mdcNasoni> app;    // the main screen that startApp started last

    // The centre the main screen starts at when none is stored
    protected static final double LAT = 41.904321;
    protected static final double LNG = 12.484474;

    @Before
    public void startServer() throws IOException {
        server = null;
        mdcPreferences.nasoniShown = true;
        mdcUser.userLogged = false;
        mdcNasoni.requestTask = null;
        useServer(1);
    }

    /** A new server stand-in that allows version codes from lowestVersion on. */
    protected void useServer(int lowestVersion) throws IOException {
        if (server != null)
            server.stop();
        server = new FountainServer(0, lowestVersion);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds. */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the last request and everything that it started are done. */
    public static void settle() {
        waitUntil(() -> {
            ShadowLooper.idleMainLooper();
            return (mdcNasoni.requestTask == null || mdcNasoni.requestTask.getStatus() == AsyncTask.Status.FINISHED)
                    && ShadowLooper.shadowMainLooper().isIdle();
        });
    }

    /** n fountains on the server, 50 m apart, northwards from lat, lng. */
    protected void seed(int n, double lat, double lng, boolean deleted) {
        for (int i = 0; i < n; i++)
            server.addFountain("f" + i, "note " + i, lat + i * 0.00045, lng, "ann", deleted);
    }

    /** Registers and logs in through the app's own requests. */
    protected static void login(mdcNasoni activity, String user, String password) {
        activity.startRequest(5, user, password, user + "@mail.example");
        settle();
        activity.startRequest(1, user, password, 0);
        settle();
    }

    /** The main screen's options menu, as the screen fills it. */
    protected static RoboMenu menu(mdcNasoni main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Opens the screen that the main screen's menu item starts. */
    protected static <T extends Activity> T open(mdcNasoni main, int menuItem, Class<T> screen) {
        main.onOptionsItemSelected(menu(main).findItem(menuItem));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The main screen with its map ready and its start requests done. */
    protected mdcNasoni startApp() {
        app = Robolectric.buildActivity(mdcNasoni.class).setup();
        mdcNasoni activity = app.get();
        waitUntil(() -> activity.mapController != null);
        settle();
        return activity;
    }
}
