/*
 * Signs in, then opens and stops two screens in turn and checks the exact order of the tracker
 * hits.
 */
package com.bramerix.mobileinspect.analytic.tracking;

import static org.junit.Assert.assertEquals;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.ui.SettingsActivity;
import com.bramerix.mobileinspect.app.mi.ui.SupportActivity;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Screens report their start and stop to the analytics tracker: plain screens and preference screens alike. */
public class SimpleTrackerTest extends AppTest {

    @Test
    public void screensReportStartAndStop() {
        signIn("tryout", "welcome1");
        // Cleared after sign-in so that only the two screens' hits are compared.
        EasyTracker.getInstance().hits.clear();
        // setup drives create, start and resume, and stop then drives onStop.
        Robolectric.buildActivity(SupportActivity.class).setup().stop();
        Robolectric.buildActivity(SettingsActivity.class).setup().stop();
        // This is list equality, so both the content and the order must match.
        assertEquals(Arrays.asList("start:SupportActivity", "stop:SupportActivity",
                "start:SettingsActivity", "stop:SettingsActivity"), EasyTracker.getInstance().hits);
    }
}
