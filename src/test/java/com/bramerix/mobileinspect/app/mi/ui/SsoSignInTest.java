/*
 * Exercises single sign-on: the first screen's "Sign in" opens SSOActivity, whose WebView loads an
 * authorize page. The test fetches that page itself, passes its redirect to the WebView's client,
 * and runs SSO_Token_Exchange_Service, which either stores the user or shows a "Status" alert.
 * Route points the app's HTTP traffic at the test server's port, and its Apache shadow takes
 * effect only because that client package is instrumented. Some tests later point Route at port 1,
 * where nothing listens, to make a single step fail.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.service.CategoryService;
import com.bramerix.mobileinspect.app.mi.service.SSO_Token_Exchange_Service;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspector.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import vendor.Route;

/** SSO sign-in from the first screen's "Sign in", against the sign-in stand-in reached through the route. */
@Config(shadows = Route.Apache.class, instrumentedPackages = "org.apache.http.impl.client")
public class SsoSignInTest extends AppTest {

    @Before
    public void route() {
        // Set before each test, so every screen built afterwards talks to this test's server.
        Route.to(server.port());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** "Sign in" opens SSOActivity, whose WebView loads the stand-in's authorize page. */
    private SSOActivity authorizePage() {
        Activity choice = Robolectric.buildActivity(SSOInitialLoginActivity.class).setup().get();
        choice.findViewById(R.id.btn_login).performClick();
        SSOActivity sso = next(choice, SSOActivity.class);
        // The WebView may not be in the view hierarchy right after setup, so the helper waits
        // until view finds one.
        until(() -> view(sso, WebView.class) != null);
        return sso;
    }

    /** The page's redirect, handed to the WebView's client as the browser would. */
    private static void follow(SSOActivity sso, String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read; the
        // WebView's client is then handed that target URL directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        WebView web = view(sso, WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        idle();
    }

    @Test
    public void signInStoresTheUserAndHomeReachesTheCategories() throws Exception {
        SSOActivity sso = authorizePage();
        String authorize = shadowOf(view(sso, WebView.class)).getLastLoadedUrl();
        // The URL doubles as the assertion message, so a failure shows what was loaded.
        assertTrue(authorize, authorize.startsWith("http://app.mi-host.example/oauth/authorize?"));
        follow(sso, authorize);
        run(SSO_Token_Exchange_Service.class);

        assertEquals("tryout", AccountUtil.getUserName(app));
        assertEquals("Demo Motors North", AppUserDao.getSignedInUser().dealer_name);
        AccountUtil.setNeedUserAgreement(app, false);
        AppUser user = AppUserDao.getSignedInUser();
        user.setListing_defaults_flag(1);  // listing defaults saved "On" (ListingDefaultTest), so no listing page first
        // The flag is set on a copy loaded from the database, so it must be written back before
        // the home screen reads the user again.
        Database.update(user);
        HomeActivity home = next(sso, HomeActivity.class);
        home.findViewById(R.id.mi_records_button).performClick();
        RecordsActivity records = next(home, RecordsActivity.class);
        records.findViewById(R.id.new_inspection_btn).performClick();
        CategoryActivity categories = next(records, CategoryActivity.class);
        // The category list is filled only after CategoryService has run; until then waits for the
        // "Vehicles" row to appear.
        run(CategoryService.class);
        until(() -> text(categories, "Vehicles") != null);
    }

    @Test
    public void unreachableServerShowsTheServerError() {
        Route.to(1);  // no server listens there
        // Building the screen is enough here: it contacts the server during setup, and the refused
        // connection shows server_error as a toast.
        Robolectric.buildActivity(SSOActivity.class).setup();
        idle();
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownClientOrRefusedCodeEndsInTheStatusAlert() throws Exception {
        SSOActivity sso = authorizePage();
        String authorize = shadowOf(view(sso, WebView.class)).getLastLoadedUrl();
        // The pattern replaces the client_id value up to the next &, so the rest of the authorize
        // query stays intact.
        follow(sso, authorize.replaceFirst("client_id=[^&]*", "client_id=unknown"));
        assertEquals("Status", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(sso.isFinishing());  // the alert stays until its OK, which closes the screen
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sso.isFinishing());

        SSOActivity again = authorizePage();
        WebView web = view(again, WebView.class);
        // Skips the authorize page and hands the client a redirect with a made-up code, so that
        // only the token exchange can refuse it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SSOActivity.REDIRECT_URL + "?code=forged");
        idle();
        run(SSO_Token_Exchange_Service.class);
        assertEquals("Status", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(AccountUtil.getUserName(app));
    }

    @Test
    public void unreachableTokenExchangeEndsInTheStatusAlert() throws Exception {
        SSOActivity sso = authorizePage();
        follow(sso, shadowOf(view(sso, WebView.class)).getLastLoadedUrl());
        // The route changes after the authorize redirect has been handled, so only the token
        // exchange request meets the closed port.
        Route.to(1);  // no server listens there
        run(SSO_Token_Exchange_Service.class);
        assertEquals("Status", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(AccountUtil.getUserName(app));
    }

    @Test
    public void tokenRenewalForAUserNameWithASpaceIsAnswered() {
        AccountUtil.setUserName(app, "Ann Lee");
        List<Integer> codes = new ArrayList<>();
        // The receiver posts to the main looper, so codes stays empty until idle runs. Comparing
        // the whole list also shows that exactly one answer came back.
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((code, data) -> codes.add(code));
        // TOKEN_EXPIRED_EXTRA set to true sends the service down the renewal path for the stored
        // user name instead of a first exchange.
        Robolectric.buildIntentService(SSO_Token_Exchange_Service.class, new Intent(app, SSO_Token_Exchange_Service.class)
                .putExtra(SSO_Token_Exchange_Service.TOKEN_EXPIRED_EXTRA, true)
                .putExtra(SSO_Token_Exchange_Service.EXTRA_STATUS_RECEIVER, receiver)).handleIntent();
        idle();
        assertEquals(List.of(Activity.RESULT_CANCELED), codes);  // the stand-in knows no SSO user of that name
    }
}
