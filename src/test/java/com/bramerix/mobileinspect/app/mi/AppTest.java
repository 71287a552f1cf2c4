/*
 * Gives every test a new vendor server and points the server_name preference at it before the test
 * runs; afterwards the database is closed and both servers are stopped. Helpers re-point
 * server_name at a dead port or at a recording HTTP server. Others sign a user in through the
 * authenticator service and drain the main looper.
 */
package com.bramerix.mobileinspect.app.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.service.AccountAuthenticatorService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.VendorServer;

/**
 * Base of the tests that run the app against the vendor-server replacement: each test gets its own
 * server on a free localhost port, with the server_name preference pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected VendorServer server;
    protected Application app;
    /**
     * Created only by serverAnswering and null otherwise, hence the null check when stopping.
     */
    private HttpServer other;

    @Before
    public void startServer() {
        // Port 0 lets the system choose a free port, read back through server.port(), so tests do
        // not collide.
        server = VendorServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is in place before the test body runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MiConstant.PREF_SERVER_NAME, "localhost:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        // The database helper is kept statically; closing it lets the next test open one for its
        // own application.
        Database.close();
        server.stop();
        if (other != null) other.stop(0);
    }

    /** Points server_name at a port where no server listens. */
    protected void serverUnreachable() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MiConstant.PREF_SERVER_NAME, "localhost:1").commit();
    }

    /** Points server_name at another server, which answers every request with the body; returns the URIs it was asked. */
    protected List<String> serverAnswering(String body) throws IOException {
        // The handler runs on the server's thread while the test reads the list, hence a
        // copy-on-write list.
        List<String> asked = new CopyOnWriteArrayList<>();
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", x -> {
            asked.add(x.getRequestURI().toString());
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // -1 announces an empty body; 0 would mean a chunked one.
            x.sendResponseHeaders(200, answer.length > 0 ? answer.length : -1);
            x.getResponseBody().write(answer);
            // Closing the exchange ends the response.
            x.close();
        });
        other.start();
        // With a path: this server would take the "//mobilerequest.do" of some calls for a host.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MiConstant.PREF_SERVER_NAME, "localhost:" + other.getAddress().getPort() + "/app").commit();
        // The list stays live: requests made later are appended to it.
        return asked;
    }

    /** Signs in through the app's own service, as the sign-in screen does. */
    protected void signIn(String user, String password) {
        // handleIntent runs onHandleIntent on the test thread, so sign-in has finished when it
        // returns.
        Robolectric.buildIntentService(AccountAuthenticatorService.class,
                new Intent(app, AccountAuthenticatorService.class)
                        .putExtra(AccountAuthenticatorService.EXTRA_USER_NAME, user)
                        .putExtra(AccountAuthenticatorService.EXTRA_PASSWORD, password)).handleIntent();
        // Then runs whatever sign-in posted to the main looper.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
