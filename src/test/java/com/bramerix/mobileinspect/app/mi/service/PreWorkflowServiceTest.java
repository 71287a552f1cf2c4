/*
 * Tests the dynamic pre-workflow screens, whose fields come from the inspection type. Answers are
 * collected into the pre-workflow data in Mi.Current. Next carries them to the following screen,
 * and Submit starts DynamicInspectionService, which stores the record and reports back to the
 * screen through a result receiver. Pick fields start a DynamicPickActivity, and the pick helper
 * feeds that screen's result back. Covered cases are a cloned record, a screen destroyed before
 * the reply, a screen longer than the display, and one service instance handling several
 * submissions in a row.
 */
package com.bramerix.mobileinspect.app.mi.service;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.json.PreWorkflowScreen;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.json.model.DynamicScreenField;
import com.bramerix.mobileinspect.app.mi.ui.CategoryActivity;
import com.bramerix.mobileinspect.app.mi.ui.DynamicInspectionActivity;
import com.bramerix.mobileinspect.app.mi.ui.DynamicPickActivity;
import com.bramerix.mobileinspect.app.mi.ui.RecordsActivity;
import com.bramerix.mobileinspect.app.mi.ui.StagesActivity;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A type with a pre-workflow of two screens: the first gets a typed answer and a pick, Next opens the
 * second, whose submit stores the record (with the user's dealer and the type's name) here and on the server
 * and opens its stages.
 */
public class PreWorkflowServiceTest extends AppTest {

    @Test
    public void dynamicScreensAreFilledInAndSubmitted() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // the screen's fields are written by an AsyncTask
        signIn("tryout", "welcome1");
        Mi.Current.Dealer(null);  // as in a new app process: no dealer chosen on the dealer screen
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        tap(records, "New inspection");  // the user's own dealer becomes the pre-workflow dealer
        shadowOf(records).getNextStartedActivity();  // the listing defaults page, which leads on to the categories
        // categoryScreen opens the category list after New inspection, and the Equipment type that
        // follows has a pre-workflow, so the type screen is a DynamicInspectionActivity.
        CategoryActivity categories = categoryScreen();
        tap(categories, "Equipment");
        DynamicInspectionActivity first = typeScreen(categories, "Equipment intake", DynamicInspectionActivity.class);

        // Tapping the Condition row starts the pick screen, and pick answers it with Used.
        tap(first, "Condition");
        pick(first, "Used");
        // The first EditText on this screen is the owner field, and its answer becomes the
        // record's title.
        view(first, EditText.class).setText("Lakeside Farms");
        // Next opens the second pre-workflow screen instead of submitting, so no service runs
        // here.
        tap(first, "Next");
        DynamicInspectionActivity second = next(first, DynamicInspectionActivity.class);
        assertNotNull(text(second, "Hours"));
        view(second, EditText.class).setText("1200");
        tap(second, "Submit");
        // Submit on the last screen starts the service, and run executes it so the stages screen
        // opens.
        run(DynamicInspectionService.class);

        StagesActivity stages = next(second, StagesActivity.class);
        assertNotNull(text(stages, "Exterior"));
        // The record is found by the inspection id held in the pre-workflow data, the same id that
        // the server's copy is fetched by below.
        Record record = Database.findBy(Record.class, "inspectionId", Mi.Current.preWorkflowData().getInspectionId()).get(0);
        assertEquals(20, (int) record.getCatId());
        assertEquals(4, (int) record.getTypeId());
        assertEquals("Lakeside Farms", record.toTitle(app));
        // Field 19 is Condition and field 20 is Hours; each answer is stored as its own record
        // value keyed by field id and record.
        assertEquals("Used", RecordValueDao.retrieveRecordValueFromFieldID(19, record.getId()).getRecord_value());
        assertEquals("1200", RecordValueDao.retrieveRecordValueFromFieldID(20, record.getId()).getRecord_value());
        // A freshly built records list shows the saved record with the dealer and type names that
        // the submission stored.
        RecordsActivity list = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        assertNotNull(text(list, "Store: Demo Motors North"));
        assertNotNull(text(list, "Type: Equipment intake"));
        // The server's kept answers are read back with its retriveRecordAnswers call, to check
        // that the user's own dealer 101 went to the server as well.
        String kept = new String(new URL("http://localhost:" + server.port() + "/mobilerequest.do?method=retriveRecordAnswers&inspection_id="
                + record.getInspectionId()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("\"dealerId\":101") && kept.contains("\"dealerName\":\"Demo Motors North\""));

        // Cloned: the owner is edited, then a pick rebuilds the rows; the edit stays.
        DynamicInspectionActivity clone = Robolectric.buildActivity(DynamicInspectionActivity.class,
                new Intent(first.getIntent()).putExtra("is_cloned", true).putExtra("cloned_record", record)).setup().get();
        // The clone opens with the source record's owner answer already filled in.
        EditText owner = view(clone, EditText.class);
        assertEquals("Lakeside Farms", owner.getText().toString());
        // Focus is taken and dropped around the edit as a user's typing would do, so the edit
        // passes through the field's focus handling before the pick rebuilds the rows.
        owner.requestFocus();
        owner.setText("Hillside Farms");
        owner.clearFocus();
        // The Condition row now shows the cloned answer Used, and tapping it starts the pick
        // screen.
        tap(clone, "Used");
        pick(clone, "New");
        tap(clone, "Next");
        // Next writes the answers into the pre-workflow data keyed by field id: 18 is the owner
        // and 19 is Condition.
        assertEquals("Hillside Farms", Mi.Current.preWorkflowData().getOtherData().get(18));
        assertEquals("New", Mi.Current.preWorkflowData().getOtherData().get(19));
    }

    @Test
    public void screenLeftBeforeTheSubmitReplyGetsNoCall() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signIn("tryout", "welcome1");
        // Here the dealer is left as the sign-in set it, and only the start of the flow matters.
        tap(Robolectric.buildActivity(RecordsActivity.class).setup().get(), "New inspection");
        CategoryActivity categories = categoryScreen();
        tap(categories, "Equipment");
        DynamicInspectionActivity first = typeScreen(categories, "Equipment intake", DynamicInspectionActivity.class);
        tap(first, "Next");
        // The controller is kept so that the second screen can be taken through pause, stop and
        // destroy before the reply arrives.
        ActivityController<DynamicInspectionActivity> second = Robolectric.buildActivity(DynamicInspectionActivity.class,
                shadowOf(first).getNextStartedActivity()).setup();
        tap(second.get(), "Submit");
        second.pause().stop().destroy();
        run(DynamicInspectionService.class);  // its reply reaches no screen
        // The record is still stored exactly once even though its screen is gone.
        assertEquals(1, Database.findBy(Record.class, "inspectionId", Mi.Current.preWorkflowData().getInspectionId()).size());
    }

    /** A screen longer than the display, with a field of another format, answered while scrolled. */
    @Test
    public void longScreenKeepsEveryAnswer() {
        signIn("tryout", "welcome1");
        // Twenty made-up fields with ids 100 to 119 are built. Field 100 has format 1 and is
        // typed, 101 to 118 have format 4, and 119 has format 2 and is picked from New and Used,
        // which the literal separates with a backslash.
        PreWorkflowScreen screen = new PreWorkflowScreen();
        screen.screenTitle = "Intake";
        screen.dynamicScreenFields = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            DynamicScreenField field = new DynamicScreenField();
            field.setId(100 + i);
            field.setField_title("Field " + i);
            field.setAnswer_format_id(i == 0 ? 1 : i < 19 ? 4 : 2);
            field.setPick_list("New\\Used");
            screen.dynamicScreenFields.add(field);
        }
        DynamicInspectionActivity first = Robolectric.buildActivity(DynamicInspectionActivity.class,
                new Intent(app, DynamicInspectionActivity.class).putExtra("INSPECTION_ACTIVITY.CURRENT_SCREEN", screen)).setup().get();
        EditText typed = view(first, EditText.class);
        // The typed field is focused and answered while it is on screen, before the list scrolls
        // it away.
        typed.requestFocus();
        typed.setText("Lakeside Farms");
        ListView list = view(first, ListView.class);
        // Selecting row 19 scrolls the list to its end, and idle lays out the rows that are now
        // visible.
        list.setSelection(19);
        idle();
        // After scrolling, the last visible child is row 19, so the click goes to position and id
        // 19, the pick field.
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), 19, 19);
        pick(first, "Used");
        // There is only one screen, so this is Submit; the answers are copied into the
        // pre-workflow data when it is tapped.
        tap(first, "Submit");
        // The typed answer for field 100 is kept even though its row scrolled off screen.
        assertEquals("Lakeside Farms", Mi.Current.preWorkflowData().getOtherData().get(100));
        assertEquals("Used", Mi.Current.preWorkflowData().getOtherData().get(119));
        Mi.Current.PreWorkflowData(null);  // these made-up fields are no record fields of the next test
    }

    @Test
    public void cloneThenPlainSubmissionOnOneServiceBothSucceedAndAFailedCloneCopiesNothing() throws Exception {
        signIn("tryout", "welcome1");
        CategoryActivity categories = categoryScreen();
        tap(categories, "Equipment");
        typeScreen(categories, "Equipment intake", DynamicInspectionActivity.class);
        // The dealer is set by hand because no screen flow chose one in this test.
        Mi.Current.preWorkflowData().setDealerId(101);
        Record source = new Record();
        // MI1000 is the inspection id of the source record that the clone copies from.
        source.setInspectionId("MI1000");
        List<Bundle> results = new ArrayList<>();
        // Results are posted to the main looper, so they arrive only when idle runs; the lambda
        // collects each result's bundle in order.
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((code, data) -> results.add(data));
        Intent plain = new Intent(app, DynamicInspectionService.class).putExtra(DynamicInspectionService.EXTRA_STATUS_RECEIVER, receiver);
        // The first submission is a clone, and get returns the service instance so that later
        // intents can reach the same object.
        DynamicInspectionService service = Robolectric.buildIntentService(DynamicInspectionService.class,
                new Intent(plain).putExtra("CLONE_RECORD", source)).handleIntent().get();
        InspectionType check = new InspectionType();
        // Type 3 has two stages where the intake has one, so the stage count below shows which
        // type the second submission used.
        check.typeId = 3;  // Equipment check: two stages, where the intake has one
        Mi.Current.preWorkflowData().setInspectionType(check);
        service.onHandleIntent(plain);  // the same instance takes the next submission
        idle();
        assertEquals(2, results.size());
        // A result without the ERROR string means that submission succeeded.
        assertNull(results.get(0).getString(DynamicInspectionService.ERROR));
        assertNull(results.get(1).getString(DynamicInspectionService.ERROR));
        String id = Mi.Current.preWorkflowData().getInspectionId();
        // The inspection file under the last inspection id has two stages, so the plain submission
        // did not reuse anything left over from the clone.
        assertEquals(2, new InspectionDataSource(CdemoUtility.getFullInspectionFilePath(id, app), id).getAllStages().size());

        // A photo under MI1000 gives the failing clone something it could copy.
        File photo = new File(CdemoUtility.getFullInspectionPhotoPath("MI1000", app), "front.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        serverUnreachable();
        service.onHandleIntent(new Intent(plain).putExtra("CLONE_RECORD", source));  // fails, so copies nothing
        // No copy of front.jpg may appear under the current inspection id after the failed clone.
        assertFalse(new File(CdemoUtility.getFullInspectionPhotoPath(id, app), photo.getName()).exists());
    }

    /** Answers the pick screen that the dynamic screen has just started with the option, as the user does. */
    private static void pick(Activity screen, String option) {
        // Taking the next started intent also removes it from the queue, so each pick call answers
        // the latest pick screen.
        Intent pickIntent = shadowOf(screen).getNextStartedActivity();
        DynamicPickActivity pick = Robolectric.buildActivity(DynamicPickActivity.class, pickIntent).setup().get();
        tap(pick, option);
        // The pick screen's result intent is handed back to the dynamic screen as a RESULT_OK
        // result, and idle runs whatever that result posts.
        shadowOf(screen).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        idle();
    }
}
