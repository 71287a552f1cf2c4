/*
 * Two checks on the app's start. First, creating the application starts BackgroundService, which
 * schedules a repeating heartbeat alarm, and HomeActivity sends a user who has not signed in to
 * the sign-in screen. Second, the test binds the account authenticator through SyncService and
 * asks it to add an account; it answers with an intent for the account screen.
 */
package com.bramerix.mobileinspect.app.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.bramerix.mobileinspect.app.mi.receivers.PeriodicTaskReceiver;
import com.bramerix.mobileinspect.app.mi.service.BackgroundService;
import com.bramerix.mobileinspect.app.mi.service.SyncService;
import com.bramerix.mobileinspect.app.mi.ui.AccountActivity;
import com.bramerix.mobileinspect.app.mi.ui.HomeActivity;
import com.bramerix.mobileinspect.app.mi.ui.SSOInitialLoginActivity;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The app's start and the account authenticator. */
public class StartTest extends AppTest {

    @Test
    public void startSchedulesTheHeartbeatAndHomeSendsASignedOutUserToSignIn() {
        // No call in the test started this: the service was started while the application was
        // created.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs onStartCommand, which schedules the alarm.
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        ScheduledAlarm beat = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The alarm's PendingIntent keeps the broadcast intent it was created with.
        Intent beatIntent = shadowOf(beat.operation).getSavedIntent();
        assertEquals(PeriodicTaskReceiver.class.getName(), beatIntent.getComponent().getClassName());
        assertEquals("com.bramerix.app.PERIODIC_TASK_HEART_BEAT", beatIntent.getAction());
        // 14400000 ms is 4 hours.
        assertEquals(14400000L, beat.getIntervalMs());

        // Only create is run; the redirect and the finish already happen there.
        Activity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertEquals(SSOInitialLoginActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void syncServiceBindsTheAuthenticatorWhichAddsAccountsThroughSignIn() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        // A one-element array lets the anonymous callback store its result.
        final Bundle[] answer = new Bundle[1];
        // asInterface on an in-process binder returns the local object, so the callback has run by
        // the time addAccount returns.
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { answer[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { }
        }, "MANHEIM_ACCOUNT", null, null, new Bundle());
        assertNotNull(answer[0]);
        // The bundle carries an intent under KEY_INTENT for the caller to start.
        Intent signIn = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
    }
}
