/*
 * Tests the listing-defaults page and where its flag is saved. The home button opens the
 * ListingDefault activity, whose WebView loads a URL on the test server. The dealer role passes
 * through the dealer list first and loads the page for the chosen client. finishLoad plays the web
 * engine's part: it fetches the URL over HTTP, puts a cookie into CookieManager and calls the
 * app's onPageFinished. The app then reads the flag from the cookie and saves it on the user or on
 * the dealer. With no flag in the cookie, the flag comes from ListingDefaultUpdateService instead.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.model.Dealer;
import com.bramerix.mobileinspect.app.mi.service.DealerService;
import com.bramerix.mobileinspect.app.mi.service.ListingDefaultUpdateService;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;

/** Listing defaults: the page comes from the chosen server; its flag lands on the user, or on the dealer for the dealer role. */
public class ListingDefaultTest extends AppTest {

    @Test
    public void homeButtonOpensPageAndSavedFlagGoesToUser() throws Exception {
        signIn("tryout", "welcome1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mi_listing_default).performClick();
        WebView web = open(shadowOf(home).getNextStartedActivity());
        String url = shadowOf(web).getLastLoadedUrl();
        // The page asks the test server for the signed-in user's username, client id and channel
        // id in the query.
        assertEquals("http://localhost:" + server.port()
                + "/channelSettingEdit.do?method=edit&username=tryout&clientId=101&select_channel_id=31", url);

        // Adding the flag to the URL makes the server's response carry it in its cookie, and that
        // cookie is kept.
        finishLoad(web, url + "&listing_defaults_flag=1", true);   // the user saves "On"
        assertEquals(1, AppUserDao.getSignedInUser().listing_defaults_flag);
    }

    @Test
    public void dealerRoleStoresFlagOnDealerOrAsksTheServer() throws Exception {
        signIn("inspector", "inspect1");
        // The dealer list is loaded by running the DealerService intent that the app started.
        Robolectric.buildIntentService(DealerService.class, started(DealerService.class)).handleIntent();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mi_listing_default).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DealerActivity.class.getName(), next.getComponent().getClassName());
        DealerActivity dealers = Robolectric.buildActivity(DealerActivity.class, next).setup().get();
        ListView list = (ListView) dealers.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && list.getCount() < 3; i++) { SystemClock.sleep(20); idle(); }   // the loader works off the main thread
        list.performItemClick(null, 2, 0);                      // Lakeside Trucks, 103
        WebView web = open(shadowOf(dealers).getNextStartedActivity());
        String url = shadowOf(web).getLastLoadedUrl();
        // Row 2 of the list is client 103, so the page is loaded for that client id.
        assertTrue(url, url.contains("clientId=103"));

        finishLoad(web, url + "&listing_defaults_flag=1", true);
        assertEquals(1, dealer(103).listing_defaults_flag);

        // A page whose cookies lack the flag: the update service asks the server instead.
        finishLoad(web, url + "&listing_defaults_flag=0", false);
        // With only a session cookie, the page starts the update service; running it fetches the
        // flag from the server and sets it to 0.
        Robolectric.buildIntentService(ListingDefaultUpdateService.class, started(ListingDefaultUpdateService.class)).handleIntent();
        assertEquals(0, dealer(103).listing_defaults_flag);
    }

    @Test
    public void dealerRoleWithADealerNotStoredHereKeepsThePage() throws Exception {
        signIn("inspector", "inspect1");  // no dealer list fetched yet
        // The services started at sign-in are cleared, so the final null check only sees services
        // started by the page.
        shadowOf(app).clearStartedServices();
        // Opened directly with client 102, for which no dealer row is stored here.
        WebView web = open(new Intent(app, ListingDefault.class).putExtra("clientId", "102"));
        String url = shadowOf(web).getLastLoadedUrl();
        finishLoad(web, url + "&listing_defaults_flag=1", true);
        finishLoad(web, url + "&listing_defaults_flag=0", false);
        // Neither load starts a service, whether or not the cookie has the flag.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private Intent started(Class<?> service) {
        Intent next;
        // Takes started services off the queue, dropping the ones before the first match; the
        // service must already have been started, because an empty queue gives null.
        while (!(next = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(service.getName())) { }
        return next;
    }

    private WebView open(Intent intent) {
        assertEquals(ListingDefault.class.getName(), intent.getComponent().getClassName());
        ListingDefault page = Robolectric.buildActivity(ListingDefault.class, intent).setup().get();
        // The WebView is the first child of the activity's content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Does what the web engine does: fetches the page, keeps its cookie (or only a session one) and reports the load. */
    private static void finishLoad(WebView web, String url, boolean keepCookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        CookieManager cookies = CookieManager.getInstance();
        // Cookies from earlier loads are removed, so the app only sees the cookie from this load.
        cookies.removeAllCookies(null);
        // Without keepCookie, only a session id is stored, so the cookie has no flag.
        cookies.setCookie(url, keepCookie ? c.getHeaderField("Set-Cookie") : "JSESSIONID=1");
        c.disconnect();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static Dealer dealer(int id) {
        // The first stored dealer with that id; get(0) throws if there is none.
        return Database.findBy(Dealer.class, Dealer.DEALER_ID_FIELD, id).get(0);
    }
}
