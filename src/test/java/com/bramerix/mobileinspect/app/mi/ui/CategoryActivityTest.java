package com.bramerix.mobileinspect.app.mi.ui;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PreWorkflowData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The category levels from the server, then an inspection type of the chosen category, lead to the VIN screen. */
public class CategoryActivityTest extends AppTest {

    @Test
    public void categoryLevelsAndTypeLeadToTheVinScreen() {
        signIn("tryout", "welcome1");
        CategoryActivity categories = categoryScreen();
        assertNotNull(text(categories, "Equipment"));
        assertNull(text(categories, "Trucks"));
        tap(categories, "Vehicles");
        until(() -> text(categories, "Trucks") != null);
        assertNull(text(categories, "Equipment"));
        tap(categories, "Trucks");
        typeScreen(categories, "Quick check", NewInspectionActivity.class);

        PreWorkflowData chosen = Mi.Current.preWorkflowData();
        assertEquals(12, chosen.getCategory().cat_id);
        assertEquals(2, chosen.getInspectionType().typeId);
        assertNotNull(chosen.getInspectionId());
    }

    @Test
    public void emptyCategoryListClosesTheLoadingDialog() {
        signIn("tryout", "welcome1");
        Robolectric.buildActivity(CategoryActivity.class).setup();  // no category fetched yet
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
