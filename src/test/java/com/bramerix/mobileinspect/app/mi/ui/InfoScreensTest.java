/*
 * Opens the About and Support screens from Home's buttons and the web page screen from an intent.
 * It checks the version text, the hidden video link, the call and e-mail intents that Support's
 * texts start, and that the web screen loads the page it is given.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** About, Support and the web page screen, opened as the user opens them. */
public class InfoScreensTest extends AppTest {

    @Test
    public void homeOpensAboutAndSupportWhoseTextsMakeCallAndEmail() {
        signIn("tryout", "welcome1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mi_about_button).performClick();
        // Each screen is built from the intent that home's click started, as the user would open
        // it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // The video link stays hidden.
        assertEquals(View.GONE, about.findViewById(R.id.watch_mi_in_action).getVisibility());

        home.findViewById(R.id.mi_support).performClick();
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        support.findViewById(R.id.manheim_phone).performClick();
        Intent call = shadowOf(support).getNextStartedActivity();
        // The phone text starts a direct call intent.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());
        support.findViewById(R.id.manheim_email).performClick();
        // The e-mail text starts a chooser, so the send intent is read from its EXTRA_INTENT.
        Intent email = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void webActivityLoadsTheGivenPage() {
        signIn("tryout", "welcome1");
        // The page is served by the tests' local server on its port.
        String page = "http://localhost:" + server.port() + "/agreement.html?id=7";
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra(WebActivity.REPORT_URL, page)).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webView_report);
        // The page passed under REPORT_URL is the one loaded, and JavaScript is enabled for it.
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }
}
