/*
 * Walks the account sign-in screens end to end: the choice screen opens the user-name/password
 * screen, and a submit starts AccountAuthenticatorService. Each test runs that service by hand,
 * then checks the stored user, the toast and whether the screen finished. AsyncTasks run inline
 * and the main looper is idled after each step, so a result posted back from a service or task is
 * on screen before it is read. Account creation goes through CreateAccountActivity, whose result
 * is fed back to the sign-in screen before the service is run.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.widget.EditText;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.MakeModelDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.service.AccountAuthenticatorService;
import com.bramerix.mobileinspect.app.mi.service.RefreshDataService;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspector.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sign-in from the sign-in choice screen: user name and password, tryout, errors, and a new account. */
public class SignInTest extends AppTest {

    @Before
    public void runTasksInline() {
        // Runs every AsyncTask's background work on the calling thread, so a task started by a
        // click is done by the time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The sign-in choice screen's dealer-network button opens the user-name/password screen. */
    private Activity signInScreen() {
        Activity choice = Robolectric.buildActivity(SSOInitialLoginActivity.class).setup().get();
        choice.findViewById(R.id.btn_dealer_trade_network_login).performClick();
        Intent next = shadowOf(choice).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AccountActivity.class, next).setup().get();
    }

    /** Runs the service the screen started; its answer reaches the screen on the main looper. */
    private void runStarted(Class<? extends IntentService> service) {
        Intent started;
        // Started services wait in a queue and each call removes the oldest, so services started
        // earlier than the wanted one are skipped and dropped. If none matches, the queue runs
        // empty and the null intent ends the loop with an exception, which fails the test.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        // handleIntent calls onHandleIntent directly on the test thread instead of on the
        // service's worker thread.
        Robolectric.buildIntentService(service, started).handleIntent();
        idle();
    }

    private Activity submit(Activity screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.username_text)).setText(user);
        ((EditText) screen.findViewById(R.id.password_text)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
        idle();
        // Only the authenticator is run here, so a refresh the screen starts after success stays
        // queued for the caller to run, as the first test does.
        runStarted(AccountAuthenticatorService.class);
        return screen;
    }

    @Test
    public void rightPasswordStoresUserRefreshesDataAndOpensHome() {
        Activity screen = submit(signInScreen(), "inspector", "inspect1");

        AppUser user = AppUserDao.getSignedInUser();
        assertEquals("Ina", user.firstname);
        assertEquals("Demo Motors South", user.dealer_name);
        // Runs the data refresh that success starts; the make list is checked only after it has
        // run.
        runStarted(RefreshDataService.class);
        assertTrue(MakeModelDao.findAllMakes().contains("Ford"));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rotationWhileSigningInStillOpensHome() {
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.username_text)).setText("tryout");
        ((EditText) screen.get().findViewById(R.id.password_text)).setText("welcome1");
        screen.get().findViewById(R.id.login_button).performClick();
        idle();
        // The activity is recreated after the request is sent but before the service answers, so
        // the answer must reach the new instance, and the assertions read from rotated rather than
        // from the destroyed one.
        Activity rotated = screen.recreate().get();
        runStarted(AccountAuthenticatorService.class);
        assertEquals(HomeActivity.class.getName(), shadowOf(rotated).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rotated.isFinishing());
    }

    @Test
    public void tryoutButtonSignsInAsTheTryoutUser() {
        Activity screen = signInScreen();
        screen.findViewById(R.id.tryout).performClick();
        runStarted(AccountAuthenticatorService.class);

        assertEquals("tryout", AccountUtil.getUserName(app));
        assertEquals("Try", AppUserDao.getSignedInUser().firstname);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheMessageAndStays() {
        Activity screen = signInScreen();
        // The pairs are a wrong password, an empty user name and an empty password. submit runs
        // the authenticator every time, so the screen is expected to start it even for an empty
        // field, and all three must give the same toast and store no user name.
        for (String[] tried : new String[][] {{"tryout", "wrong"}, {"", "welcome1"}, {"tryout", ""}}) {
            submit(screen, tried[0], tried[1]);
            assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
            assertNotNull(screen.findViewById(R.id.login_button));
            assertFalse(screen.isFinishing());
            assertNull(AccountUtil.getUserName(app));
        }
    }

    @Test
    public void newAccountIsCreatedOnTheServerAndSignsIn() {
        Activity screen = signInScreen();
        screen.findViewById(R.id.create_account).performClick();
        // The create button starts the form for a result, and the intent is kept so the result can
        // be matched back to it.
        Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(CreateAccountActivity.class, create).setup().get();
        fill(form, "newbie", "new@example.com", "secret1", "secret1");
        form.findViewById(R.id.submit).performClick();
        idle();

        assertTrue(form.isFinishing());
        // The form's result code and intent are handed to the sign-in screen by hand, as if they
        // came back from the activity it started. The screen then starts the authenticator for the
        // new name.
        shadowOf(screen).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        runStarted(AccountAuthenticatorService.class);
        assertEquals("newbie", AccountUtil.getUserName(app));
        // "New" is the first name that fill always enters.
        assertEquals("New", AppUserDao.getSignedInUser().firstname);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accountIsCreatedWithoutADeviceCountryAndAcrossARotation() {
        RuntimeEnvironment.setQualifiers("en");  // a locale with no country part: the spinner keeps its first country
        ActivityController<CreateAccountActivity> form = Robolectric.buildActivity(CreateAccountActivity.class).setup();
        fill(form.get(), "newbie", "new@example.com", "secret1", "secret1");
        form.get().findViewById(R.id.submit).performClick();
        // The form is recreated after the submit click and before any idle, so the answer arrives
        // after the old instance is gone. form.get() then returns the new instance, which must
        // carry the result and finish.
        form.recreate();  // rotated while the request runs
        idle();
        assertTrue(form.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form.get()).getResultCode());
        assertEquals("newbie", shadowOf(form.get()).getResultIntent().getStringExtra("username"));
    }

    @Test
    public void passwordWithASpaceAndAnAmpersandSignsIn() {
        Activity form = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        fill(form, "newbie", "new@example.com", "my pass&1", "my pass&1");
        form.findViewById(R.id.submit).performClick();
        idle();
        // Signing in with the same password only works if the create request and the sign-in
        // request carried the space and the ampersand the same way.
        signIn("newbie", "my pass&1");
        assertEquals("newbie", AccountUtil.getUserName(app));
    }

    @Test
    public void webPageInsteadOfAnAnswerShowsAnErrorAndStays() throws Exception {
        // Every request is answered with this HTML page, and the returned list grows by one entry
        // per request, so its size shows that sign-in asked once.
        List<String> asked = serverAnswering("<html><body>Sign in to this network first</body></html>");
        Activity screen = submit(signInScreen(), "tryout", "welcome1");
        assertEquals(1, asked.size());
        // Only that a toast was shown is checked, not its wording.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(AccountUtil.getUserName(app));
    }

    @Test
    public void badAccountFormOrTakenNameIsRefused() {
        Activity form = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // Each row holds the user name, email, password, retyped password and the alert message
        // expected. The same form is reused, so each case overwrites every field before it
        // submits.
        String[][] cases = {{"", "a@example.com", "secret1", "secret1", "User name is required"},
                {"newbie", "", "secret1", "secret1", "Email is required"},
                {"newbie", "a@example.com", "12345", "12345", "Password length must be at least 6"},
                {"newbie", "a@example.com", "secret1", "secret2", "Passwords do not match"},
                {"tryout", "a@example.com", "secret1", "secret1", "Failed to connect to server. Please check your network connection"}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2], c[3]);
            form.findViewById(R.id.submit).performClick();
            idle();
            assertEquals(c[4], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        assertFalse(form.isFinishing());
        // Backing out must leave RESULT_CANCELED, and the failed sign-in afterwards shows that
        // none of the refused submits created "newbie".
        form.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        signIn("newbie", "secret1");
        assertNull(AccountUtil.getUserName(app));
    }

    /**
     * First and last name are always "New" and "Bie"; the tests that sign in a new account check
     * for that first name.
     */
    private static void fill(Activity form, String user, String email, String password, String retype) {
        ((EditText) form.findViewById(R.id.first_name)).setText("New");
        ((EditText) form.findViewById(R.id.last_name)).setText("Bie");
        ((EditText) form.findViewById(R.id.user_name)).setText(user);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((EditText) form.findViewById(R.id.password_retype)).setText(retype);
    }
}
