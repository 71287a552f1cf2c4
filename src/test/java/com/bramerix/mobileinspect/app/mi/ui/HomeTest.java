/*
 * Tests Home's buttons, sign-out from home and from the account screen, and the user agreement.
 * Async tasks run inline before each test, so their work is done by the time a click returns. The
 * local next helper reports which screen a click started. The agreement tests cover the background
 * service's alarm setting the agreement flag, home opening the agreement on resume, agreeing
 * clearing the flag, and a failing server keeping it.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.service.BackgroundService;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspector.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Home's buttons, the account screen's sign-out and the user agreement. */
public class HomeTest extends AppTest {

    @Before
    public void runTasksInline() {
        // Runs every AsyncTask at once on the calling thread, so no test has to wait for
        // background work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Returns the class name of the screen started most recently, or null when none was started;
     * reading it removes it from the queue.
     */
    private static String next(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void homeButtonsOpenTheirScreensAndSignOutLeadsToSignIn() {
        signIn("tryout", "welcome1");
        // Clearing the agreement flag keeps home from opening the agreement, so the buttons can be
        // checked alone.
        AccountUtil.setNeedUserAgreement(app, false);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNull(next(home));
        // The two arrays match by index; for example, i = 2 clicks the dispatch button and expects
        // StuffToDoActivity.
        int[] buttons = {R.id.mi_records_button, R.id.mi_studio_button, R.id.mi_dispatch_button,
                R.id.mi_about_button, R.id.mi_listing_default, R.id.mi_support};
        Class<?>[] screens = {RecordsActivity.class, StudioActivity.class, StuffToDoActivity.class,
                AboutActivity.class, ListingDefault.class, SupportActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(home));
        }

        home.findViewById(R.id.mi_logout_button).performClick();
        assertEquals(SSOInitialLoginActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());
        // Signing out finishes home, opens the sign-in screen and clears the authenticated state.
        assertFalse(AccountUtil.isAuthenticated(app));
    }

    @Test
    public void accountScreenShowsTheUserAndSignsOut() {
        signIn("tryout", "welcome1");
        Activity account = Robolectric.buildActivity(MiAccountActivity.class).setup().get();
        assertEquals("Try Out", ((TextView) account.findViewById(R.id.name)).getText().toString());
        assertEquals("Demo Motors North", ((TextView) account.findViewById(R.id.dealerName)).getText().toString());
        assertEquals("tryout", ((TextView) account.findViewById(R.id.userName)).getText().toString());

        account.findViewById(R.id.sign_out).performClick();
        // Sign-out from the account screen opens AccountActivity, not the screen that home uses.
        assertEquals(AccountActivity.class.getName(), next(account));
        assertTrue(account.isFinishing());
        // Created only: an activity finished in onCreate gets no onStart or onResume on Android.
        Activity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        // A home opened after sign-out sends the user straight to sign-in and finishes.
        assertEquals(SSOInitialLoginActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());
    }

    /** The heartbeat's check finds the pending agreement; home shows it on resume; agreeing clears it. */
    @Test
    public void pendingAgreementIsShownOnHomeAndAgreeingClearsIt() {
        // Starting the background service schedules its heartbeat alarm.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // The check needs a user name; the account is not signed in.
        AccountUtil.setUserName(app, "tryout");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm runs the check, and idle lets its reply set the flag.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertTrue(AccountUtil.getNeedUserAgreement(app));

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), shown.getComponent().getClassName());
        // The agreement URL comes from the server's reply to the check.
        assertTrue(shown.getStringExtra(UserAgreementActivity.AGREEMENT_URL).endsWith("/agreement.html?id=7"));
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, shown).setup().get();
        // Agreeing sends the answer, and idle lets its reply clear the flag and finish the screen.
        agreement.findViewById(R.id.user_agree).performClick();
        idle();

        assertFalse(AccountUtil.getNeedUserAgreement(app));
        assertTrue(agreement.isFinishing());
        // Signing in again does not bring back the agreement that was just accepted.
        signIn("tryout", "welcome1");
        assertFalse(AccountUtil.getNeedUserAgreement(app));
    }

    @Test
    public void agreeingWhileTheServerIsUnreachableIsReported() {
        AccountUtil.setUserName(app, "tryout");
        AccountUtil.setNeedUserAgreement(app, true);
        serverUnreachable();
        Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        agreement.findViewById(R.id.user_agree).performClick();
        idle();
        // Agreeing against an unreachable server shows the server error toast, leaves the flag set
        // and keeps the screen open.
        assertEquals(agreement.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertTrue(AccountUtil.getNeedUserAgreement(app));
        assertFalse(agreement.isFinishing());
    }
}
