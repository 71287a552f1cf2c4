/*
 * Drives the stuff-to-do screens under Robolectric as a signed-in user would. The first test
 * refreshes from the options menu and runs the started StuffToDoService by hand. It then waits for
 * the list to fill, narrows it with the action bar search, and follows a row through the details
 * screen into a new inspection whose fields and pre-workflow choices come from the feed. The
 * second test checks that a refresh whose screen is destroyed before the main looper runs never
 * starts the service. The third checks that an error answer leaves the feeds already stored in the
 * database.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Datafeed;
import com.bramerix.mobileinspect.app.mi.service.StuffToDoService;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Stuff to do: refresh loads the user's feeds, the search filters them, a row's start button opens a filled new inspection. */
public class StuffToDoTest extends AppTest {

    @Test
    public void searchedFeedStartsANewInspectionFilledFromIt() throws Exception {
        signIn("tryout", "welcome1");
        StuffToDoActivity screen = Robolectric.buildActivity(StuffToDoActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(screen);
        // The options menu is built into a RoboMenu by hand so that its refresh item can be
        // selected directly.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_refresh));
        // Idling the main looper for 500 ms lets the work the refresh posted run, and that work
        // starts the service.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent started;
        // Takes started service intents off the queue until it reaches the StuffToDoService one;
        // any service started earlier is discarded.
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(StuffToDoService.class.getName())) { }
        // handleIntent runs the service's work synchronously on the test thread, storing the feeds
        // the list then loads.
        Robolectric.buildIntentService(StuffToDoService.class, started).handleIntent();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitForRows(list, 2);  // the other operator's feed is not listed

        ((SearchView) ((ViewGroup) menu.getItem(0).getActionView()).getChildAt(0)).setQuery("f-150", false);
        // The query set on the search view, which is the first child of menu item 0's action view,
        // is not submitted, so it only filters and one of the two rows stays.
        waitForRows(list, 1);
        // A null view is enough here: the click reaches the list's item listener with position 0.
        list.performItemClick(null, 0, 0);

        StuffToDoActivityDetails details = Robolectric.buildActivity(StuffToDoActivityDetails.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("2013 Ford F-150", ((TextView) details.findViewById(R.id.textView_title)).getText().toString());
        details.findViewById(R.id.start).performClick();

        NewInspectionActivity inspection = Robolectric.buildActivity(NewInspectionActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("1FTFW1ET9DFC10312", ((TextView) inspection.findViewById(R.id.vin)).getText().toString());
        assertEquals("S-1001", ((TextView) inspection.findViewById(R.id.stocknumber)).getText().toString());
        // Besides the text fields, the feed selects the inspection type and category held in the
        // shared current pre-workflow data.
        assertEquals(1, Mi.Current.preWorkflowData().getInspectionType().getTypeId());
        assertEquals(12, Mi.Current.preWorkflowData().getCategory().getCat_id());
    }

    @Test
    public void refreshLeftBeforeItRunsIsDropped() {
        signIn("tryout", "welcome1");
        ActivityController<StuffToDoActivity> screen = Robolectric.buildActivity(StuffToDoActivity.class).setup();
        RoboMenu menu = new RoboMenu(screen.get());
        screen.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_refresh));
        // The screen is paused, stopped and destroyed before the looper runs anything the refresh
        // queued.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Every service started so far is checked, so the refresh must have been dropped, not
        // merely delayed.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(StuffToDoService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void errorAnswerKeepsTheFeeds() throws Exception {
        signIn("tryout", "welcome1");
        Robolectric.buildIntentService(StuffToDoService.class, new Intent(app, StuffToDoService.class)).handleIntent();
        // The first run stores the two feeds listed for this user.
        assertEquals(2, Database.getAll(Datafeed.class).size());
        // From here the fake server answers every request with an error body.
        serverAnswering("{\"error\":1,\"message\":\"Try again later\"}");
        Robolectric.buildIntentService(StuffToDoService.class, new Intent(app, StuffToDoService.class)).handleIntent();
        assertEquals(2, Database.getAll(Datafeed.class).size());
    }

    /**
     * Polls about every 50 ms, up to 100 times (roughly five seconds), idling between checks
     * because the rows arrive from other threads. If the count never matches, the final assertion
     * reports the count that was reached.
     */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }
}
