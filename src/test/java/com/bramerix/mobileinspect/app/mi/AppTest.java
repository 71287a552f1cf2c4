package com.bramerix.mobileinspect.app.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.service.AccountAuthenticatorService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.VendorServer;

/**
 * Base of the tests that run the app against the vendor-server replacement: each test gets its own
 * server on a free localhost port, with the server_name preference pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected VendorServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = VendorServer.start(0);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MiConstant.PREF_SERVER_NAME, "localhost:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        Database.close();
        server.stop();
    }

    /** Signs in through the app's own service, as the sign-in screen does. */
    protected void signIn(String user, String password) {
        Robolectric.buildIntentService(AccountAuthenticatorService.class,
                new Intent(app, AccountAuthenticatorService.class)
                        .putExtra(AccountAuthenticatorService.EXTRA_USER_NAME, user)
                        .putExtra(AccountAuthenticatorService.EXTRA_PASSWORD, password)).handleIntent();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
