/*
 * Starts the app and checks the first screen: the disclosure, the model and Mission Pack lines,
 * the transcript and a launch count of one. It also checks that loading a Mission Pack is refused
 * in red and leaves no pack active.
 */
package org.calriro.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends JobTest {
    @Test
    public void startShowsTheScreenAndMissionPackIsRefusedInRed() throws Exception {
        MainActivity activity = start();
        String screen = AppStart.screen(activity);
        assertTrue(screen.contains(SellmaCorePolicy.FIRST_ENTRY_DISCLOSURE));
        assertTrue(screen.contains("Model: not ready"));
        assertTrue(screen.contains("Mission Pack: none"));
        assertTrue(screen.contains("[transcript]"));
        // Exactly one launch is counted because each test starts from fresh preferences.
        assertEquals(1L, stored(activity,
                PilotDiagnostics.preferenceKey(PilotDiagnostics.Counter.APP_LAUNCHES)));

        AppStart.press(activity, "Load Mission Pack");
        assertEquals("Mission Packs are not available in this Sellma Core release.",
                status(activity));
        assertEquals(MainActivity.RED, activity.operationStatus.getCurrentTextColor());
        assertEquals(null, activity.activePackId);
    }
}
