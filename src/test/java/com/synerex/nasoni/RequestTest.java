/*
 * Tests of the app's server requests against the test server. They cover the version check at
 * start, which is logged when accepted and ends in a toast when the version is too old. They also
 * check the status line shown when the server cannot be reached, and the automatic login from
 * stored preferences that is followed by a refresh of the points.
 */
package com.synerex.nasoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends AppTest {
    @Test
    public void startChecksTheVersionThenLogsIt() throws Exception {
        startApp();
        assertNull(ShadowToast.getTextOfLatestToast());
        // An accepted start leaves exactly one entry in the server's version log and shows no
        // toast.
        assertEquals(Arrays.asList("1 1.0"), server.versionLog());

        useServer(2);
        mdcNasoni activity = startApp();
        assertEquals(activity.getString(R.string.version_too_old), ShadowToast.getTextOfLatestToast());
        // A rejected version adds nothing to the log, so it still holds only the first start's
        // entry.
        assertEquals(Arrays.asList("1 1.0"), server.versionLog());
    }

    @Test
    public void unreachableServerIsSaidOnTheStatusLine() {
        // The server is stopped before start, so every request fails and no markers load.
        server.stop();
        mdcNasoni activity = startApp();
        assertEquals(activity.getString(R.string.no_connectivity), activity.statusView.getText().toString());
        assertTrue(activity.mapController.nasoniMarkers.isEmpty());
    }

    @Test
    public void storedLoginAtStartLogsInThenRefreshesThePoints() {
        mdcNasoni first = startApp();
        login(first, "bob", "pw");
        // This request leaves the user logged out, so the login flag seen after the next start can
        // only come from the stored login.
        first.startRequest(4);
        settle();
        assertFalse(mdcUser.userLogged);
        // commit is synchronous, so the next start reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("loginatstart", true).putString("username", "bob").putString("password", "pw").commit();

        mdcNasoni activity = startApp();
        assertTrue(mdcUser.userLogged);
        // the refresh after the login is the last request
        assertTrue(activity.statusView.getText().toString().startsWith(activity.getString(R.string.points_refreshed)));
    }
}
