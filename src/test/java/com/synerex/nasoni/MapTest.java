package com.synerex.nasoni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {
    @Test
    public void launcherStartsWithItsMapAndLoadsTheFountainsAround() {
        for (int i = 0; i < 12; i++)
            server.addFountain("f" + i, "note " + i, 41.904321 + i * 0.0005, 12.484474, "ann", false);
        mdcNasoni activity = startApp();
        assertNotNull(activity.mapController);
        assertEquals(12, activity.mapController.nasoniMarkers.size());
    }
}
