/*
 * Covers the category and inspection-type screens, fed by CategoryService and
 * InspectionTypeService. Choosing a category either moves to its sub-level or opens its types, and
 * a type leads on to the VIN screen, with the choice kept in the pre-workflow data in Mi.Current.
 * The other tests make the server unreachable or answer with an empty body and check that the
 * progress ends and the kept data survives. A French device's request is checked for its language
 * parameter.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PreWorkflowData;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.service.CategoryService;
import com.bramerix.mobileinspect.app.mi.service.InspectionTypeService;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import java.util.List;

/** The category levels from the server, then an inspection type of the chosen category, lead to the VIN screen. */
public class CategoryActivityTest extends AppTest {

    @Test
    public void categoryLevelsAndTypeLeadToTheVinScreen() {
        signIn("tryout", "welcome1");
        CategoryActivity categories = categoryScreen();
        // The top level shows Equipment; Trucks belongs to the Vehicles sub-level and is not shown
        // yet.
        assertNotNull(text(categories, "Equipment"));
        assertNull(text(categories, "Trucks"));
        tap(categories, "Vehicles");
        // The sub-level loads asynchronously, so the test waits until Trucks appears, and the top
        // level's Equipment is gone by then.
        until(() -> text(categories, "Trucks") != null);
        assertNull(text(categories, "Equipment"));
        tap(categories, "Trucks");
        typeScreen(categories, "Quick check", NewInspectionActivity.class);

        // The chosen category 12 and type 2 are kept in the pre-workflow data together with a new
        // inspection id.
        PreWorkflowData chosen = Mi.Current.preWorkflowData();
        assertEquals(12, chosen.getCategory().cat_id);
        assertEquals(2, chosen.getInspectionType().typeId);
        assertNotNull(chosen.getInspectionId());
    }

    @Test
    public void emptyCategoryListClosesTheLoadingDialog() {
        signIn("tryout", "welcome1");
        Robolectric.buildActivity(CategoryActivity.class).setup();  // no category fetched yet
        // Even with no categories fetched, the loading dialog must end up closed.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableServerKeepsTheCategories() {
        signIn("tryout", "welcome1");
        categoryScreen();
        serverUnreachable();
        categoryScreen();  // its refresh fails on the network; the kept categories still show
    }

    @Test
    public void unreachableServerEndsTheTypesProgressWithNoTypes() {
        signIn("tryout", "welcome1");
        InspectionTypeActivity types = typesOfCars();
        serverUnreachable();
        // The types service was started by the tap but runs only now, against the unreachable
        // server.
        run(InspectionTypeService.class);
        // Both a network failure and an empty answer end the same way: the progress is hidden and
        // the list stays empty.
        until(() -> noTypesShown(types));
    }

    @Test
    public void emptyAnswerEndsTheTypesProgressWithNoTypes() throws Exception {
        signIn("tryout", "welcome1");
        InspectionTypeActivity types = typesOfCars();
        // An empty body is handled the same as an unreachable server.
        serverAnswering("");
        run(InspectionTypeService.class);
        until(() -> noTypesShown(types));
    }

    /** The types screen of Cars, its service started but not yet run. */
    private static InspectionTypeActivity typesOfCars() {
        CategoryActivity categories = categoryScreen();
        tap(categories, "Vehicles");
        until(() -> text(categories, "Cars") != null);
        tap(categories, "Cars");
        // next returns the types screen that the Cars tap started, with its service still pending.
        return next(categories, InspectionTypeActivity.class);
    }

    private static boolean noTypesShown(InspectionTypeActivity types) {
        // GONE is required, not just invisible, and the list must hold no rows.
        return types.findViewById(R.id.progressContainer).getVisibility() == View.GONE
                && ((ListView) types.findViewById(android.R.id.list)).getCount() == 0;
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchDeviceAsksInFrenchAndAnEmptyAnswerListsNone() throws Exception {
        signIn("tryout", "welcome1");
        // The list collects the request URLs that the server received, so the first one is the
        // category request.
        List<String> asked = serverAnswering("");
        Robolectric.buildIntentService(CategoryService.class, new Intent(app, CategoryService.class)).handleIntent();
        // The French qualifier makes the request carry device_lang=FR; the failure message shows
        // the URL.
        assertTrue(asked.get(0), asked.get(0).contains("&device_lang=FR"));
        // The empty answer stores no category.
        assertTrue(Database.getAll(Category.class).isEmpty());
    }
}
