package com.bramerix.mobileinspect.analytic.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleTrackerTest {

    @Test
    public void reportsActivityStartAndStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EasyTracker.getInstance().hits.clear();
        SimpleTracker.getTracker().trackActivityStart(activity);
        SimpleTracker.getTracker().trackActivityStop(activity);
        assertEquals(Arrays.asList("start:Activity", "stop:Activity"), EasyTracker.getInstance().hits);
    }
}
