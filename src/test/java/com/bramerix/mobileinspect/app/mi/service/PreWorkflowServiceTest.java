package com.bramerix.mobileinspect.app.mi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreen;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.ui.DynamicInspectionActivity;
import com.bramerix.mobileinspect.app.mi.ui.InspectionTypeActivity;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vendor.VendorServer;

/** Choosing an inspection type on InspectionTypeActivity: its pre-workflow receiver opens the first dynamic screen. */
@RunWith(RobolectricTestRunner.class)
public class PreWorkflowServiceTest {

    @After
    public void closeDatabase() {
        Database.close();
    }

    @Test
    public void chosenTypeOpensItsFirstScreen() {
        VendorServer server = VendorServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("server_name", "localhost:" + server.port()).commit();
            AccountUtil.setUserName(app, "tryout");
            Category category = new Category();
            category.cat_id = 20;
            Mi.Current.preWorkflowData().setCategory(category);
            // Created, with the receiver its onResume registers (the placeholder layouts do not start).
            ActivityController<InspectionTypeActivity> screen = Robolectric.buildActivity(InspectionTypeActivity.class).create();
            LocalBroadcastManager.getInstance(app).registerReceiver(screen.get().new PreWorkflowReceiver(),
                    new IntentFilter(InspectionTypeActivity.ACTION_PRE_WORKFLOW));
            InspectionType type = new InspectionType();
            type.typeId = 3;
            screen.get().onInspectionTypeSelected(type);

            Intent started;
            while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                    .equals(PreWorkflowService.class.getName())) { }
            Robolectric.buildIntentService(PreWorkflowService.class, started).handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(DynamicInspectionActivity.class.getName(), next.getComponent().getClassName());
            PreWorkflowScreen first = (PreWorkflowScreen) next.getSerializableExtra(InspectionTypeActivity.CURRENT_SCREEN);
            assertEquals(2, first.dynamicScreenFields.size());
            assertNotNull(Mi.Current.preWorkflowData().getInspectionId());
        } finally {
            server.stop();
        }
    }
}
