/*
 * Starts the vendor and Google servers and routes the app's HTTP clients to them through the
 * configured shadows. It then launches the app's launcher activity and follows up to five screens,
 * each one started by the one before. Each screen's visible text is printed, and the last screen
 * is drawn into a PNG under target. Both servers are stopped at the end.
 */
package com.bramerix.mobileinspect.app.mi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import google.GoogleServer;
import vendor.Route;
import vendor.VendorServer;

/**
 * The README's start: runs the vendor-server replacement (with the sign-in stand-in) on a free
 * localhost port, points the server_name preference and the route of the vendor's hosts at it, runs
 * the Google stand-in with its route, creates the application and the launcher activity, follows
 * the screens it opens, prints their texts and saves a PNG of the last one.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Route.Apache.class, GoogleServer.Route.class},
        instrumentedPackages = {"org.apache.http.impl.client", "com.google.api.client.http.javanet"})
public class StartApp {

    @Test
    public void start() throws Exception {
        VendorServer server = VendorServer.start(0);
        // The Apache client and javanet packages are instrumented in @Config, which lets the Route
        // shadows take effect on their classes.
        Route.to(server.port());
        GoogleServer google = GoogleServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MiConstant.PREF_SERVER_NAME, "localhost:" + server.port()).commit();
        // Null when the package declares no launcher activity, which skips the loop.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // At most five screens, and fewer when a screen starts no activity, since
        // getNextStartedActivity then gives null.
        for (int i = 0; intent != null && i < 5; i++) {
            // setup runs create, start, resume and visible, so the screen's views exist before
            // printing.
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
            // The first activity this screen started becomes the next one to build.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // Width and height are clamped to 1, since createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png; vendor server on port " + server.port());
        google.stop();
        server.stop();
    }

    // Depth first; an invisible or gone view returns before its children are visited, so a hidden
    // group hides its whole subtree.
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed unchanged, so all levels print at the same indent.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
