package com.bramerix.mobileinspect.app.mi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.MakeModelDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartOneDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TiresDao;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.VendorServer;

/** Settings' "refresh data": the service stores the initial refresh and answers the screen's receiver. */
@RunWith(RobolectricTestRunner.class)
public class RefreshDataServiceTest {

    @After
    public void closeDatabase() {
        Database.close();
    }

    @Test
    public void refreshStoresMakesAndTiresAndAnswersOk() {
        VendorServer server = VendorServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("server_name", "localhost:" + server.port()).commit();
            final int[] result = {Integer.MIN_VALUE};
            DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
            receiver.setReceiver((code, data) -> result[0] = code);
            Intent intent = new Intent(app, RefreshDataService.class).putExtra("SSO.STATUS_RECEIVER", receiver);

            Robolectric.buildIntentService(RefreshDataService.class, intent).handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Activity.RESULT_OK, result[0]);
            assertTrue(MakeModelDao.findAllMakes().contains("Ford"));
            assertTrue(MakeModelDao.findAllModelsForMake("Ford").contains("F-150"));
            assertTrue(TiresDao.getAllTireMakes().length > 0);
            assertTrue(TireSizePartOneDao.getDescriptions().length > 0);
        } finally {
            server.stop();
        }
    }
}
