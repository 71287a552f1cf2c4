/*
 * Checks Settings' refresh button: each tap shows a progress dialog and starts RefreshDataService.
 * Running the service stores the makes, models and tire data, and its reply closes the dialog
 * whether the call succeeded or failed.
 */
package com.bramerix.mobileinspect.app.mi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.database.dao.MakeModelDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TireSizePartOneDao;
import com.bramerix.mobileinspect.app.mi.database.dao.TiresDao;
import com.bramerix.mobileinspect.app.mi.ui.SettingsActivity;
import com.bramerix.mobileinspect.app.mi.ui.Ui;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Settings' "refresh data": the button shows progress, the service stores the initial refresh, its answer closes the progress. */
public class RefreshDataServiceTest extends AppTest {

    @Test
    public void refreshButtonStoresMakesAndTiresThenClosesProgress() {
        signIn("tryout", "welcome1");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // By the time refresh returns, the service has run, so the dialog is expected to be
        // closed.
        Dialog progress = refresh(settings);
        assertFalse(progress.isShowing());
        // Ford with its F-150 model and non-empty tire lists show that the refresh reply was
        // stored locally.
        assertTrue(MakeModelDao.findAllMakes().contains("Ford"));
        assertTrue(MakeModelDao.findAllModelsForMake("Ford").contains("F-150"));
        assertTrue(TiresDao.getAllTireMakes().length > 0);
        assertTrue(TireSizePartOneDao.getDescriptions().length > 0);

        // Server unreachable: the error answer closes the progress too.
        serverUnreachable();
        // A second tap against an unreachable server still closes its own new dialog.
        assertFalse(refresh(settings).isShowing());
    }

    /**
     * Taps the button, checks that the newest dialog is showing, runs the started service and
     * returns the dialog so the caller can check that it closed.
     */
    private Dialog refresh(SettingsActivity settings) {
        settings.findViewById(R.id.refreshBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Ui.run(RefreshDataService.class);
        return progress;
    }
}
