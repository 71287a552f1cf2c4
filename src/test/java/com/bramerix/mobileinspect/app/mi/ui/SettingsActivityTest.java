/*
 * Drives the settings screen the way a user would and checks what the app then reads back through
 * Mi.Current: the server choice, the camera and gallery switches, and the refresh button's loading
 * dialog. Each test builds SettingsActivity with Robolectric and taps preference rows through the
 * click helper. It idles the main looper after each step so that posted work and dialog callbacks
 * finish before the assertions run.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings: the preference screen by user, and the choices the app reads back through Mi.Current. */
public class SettingsActivityTest extends AppTest {

    @Test
    public void homeMenuOpensSettingsWhoseChoicesTheAppReads() {
        signIn("tryout", "welcome1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is reused so that the screen is built exactly as the home menu
        // launched it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        assertTrue(settings.findPreference("server_name") instanceof ListPreference);

        click(settings, 0);                                   // Server: pick the first host offered
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(settings.getString(R.string.default_server_name), Mi.Current.Server());
        click(settings, 1);                                   // camera off
        click(settings, 2);                                   // gallery off
        assertFalse(Mi.Current.useCamera());
        assertFalse(Mi.Current.useGallery());
    }

    @Test
    public void userNameWith999TypesTheServer() {
        // With this user name the server row is an editable text field rather than the list from
        // the first test, and the cast below would throw otherwise.
        AccountUtil.setUserName(app, "dealer999");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        EditTextPreference server = (EditTextPreference) settings.findPreference("server_name");
        click(settings, 0);
        server.getEditText().setText("localhost:9");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("localhost:9", Mi.Current.Server());
    }

    @Test
    public void refreshLeftWhileRunningTakesItsDialogAlong() {
        signIn("tryout", "welcome1");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.refreshBtn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Destroying the screen while the refresh still runs must also dismiss the loading dialog
        // the refresh opened.
        settings.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    /**
     * Builds the row's view from the list's adapter and clicks it by position, which is how a
     * preference screen opens a row. The idle lets the click's dialog or toggle take effect before
     * the caller asserts.
     */
    private static void click(SettingsActivity settings, int row) {
        ListView list = settings.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }
}
