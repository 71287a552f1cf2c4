/*
 * Tests the Studio screens, which search the server's records and retrieve one to the device. A
 * query submitted in the action-bar SearchView starts CacheRecordService. Tapping a result opens
 * StudioActivityDetails, whose retrieve button starts InspectionService, and each started service
 * is taken from the app's queue and run here by hand. Results that finish off the main thread are
 * awaited with bounded polling loops, and failures are read from the latest alert dialog or toast.
 * The later tests check that progress receivers are unregistered on destroy, and that errors and a
 * French locale still close the progress dialog.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspect.app.mi.service.CacheRecordService;
import com.bramerix.mobileinspect.app.mi.service.InspectionService;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspector.R;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

/**
 * Studio: a search lists the server's records with their photos; retrieve brings one, its answers, workflow and
 * photos to Records, where it resumes to its last question and on to its details. Then the two ways retrieve
 * refuses: the server does not know the record, or it is already here.
 */
public class StudioTest extends AppTest {

    @Test
    public void searchedRecordIsRetrievedWithItsPhotosIntoRecords() throws Exception {
        // Photos are saved to external storage, so it is marked mounted before anything is saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("tryout", "welcome1");

        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(studio);
        // Creating the panel menu by hand into a RoboMenu is what puts the search view into item
        // 0.
        studio.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // ABS hands the search view to the native item inside a collapsible wrapper.
        ((SearchView) ((ViewGroup) menu.getItem(0).getActionView()).getChildAt(0)).setQuery("bmw", true);
        Robolectric.buildIntentService(CacheRecordService.class, next(CacheRecordService.class)).handleIntent();
        ListView list = (ListView) studio.findViewById(R.id.record_list);
        // Polls at most 100 times, 50 ms apart (about five seconds), idling the looper each time,
        // because the list fills from work finishing outside the main thread. The loop stops as
        // soon as a row appears.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) { Thread.sleep(50); idle(); }
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2012 BMW 3 Series", ((TextView) row.findViewById(R.id.textView_title)).getText().toString());
        // The search alone already saved the record's small photo, before any retrieve.
        assertTrue(CdemoUtility.retrievePhotoFile("sm_MI1000_103.jpg", "MI1000", app, 2).exists());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        // Clicking the row starts StudioActivityDetails for that record, which is built from the
        // started intent below.
        list.performItemClick(row, 0, 0);

        StudioActivityDetails details = Robolectric.buildActivity(StudioActivityDetails.class,
                shadowOf(studio).getNextStartedActivity()).setup().get();
        // A plist left from an earlier retrieval of this record is replaced, not appended to.
        Files.write(CdemoUtility.getPlistFile(app, "MI1000").toPath(), "stale".getBytes());
        details.findViewById(R.id.btn_retreive_to_device).performClick();
        Robolectric.buildIntentService(InspectionService.class, next(InspectionService.class)).handleIntent();
        String done = app.getString(R.string.data_retrieved);
        // The same bounded wait as for the search, this time until the data_retrieved toast has
        // shown and the plist file is non-empty.
        for (int i = 0; i < 100 && !(done.equals(ShadowToast.getTextOfLatestToast())
                && CdemoUtility.getPlistFile(app, "MI1000").length() > 0); i++) { Thread.sleep(50); idle(); }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        // After retrieval the record, its three answers, and both its full-size and small photos
        // must be on the device.
        assertEquals(5, RecordDao.findByInspectionId("MI1000").getStatus());
        List<Answers> answers = Database.findBy(Answers.class, "inspectionId", "MI1000");
        assertEquals(3, answers.size());
        assertTrue(CdemoUtility.retrievePhotoFile("MI1000_103.jpg", "MI1000", app, 1).exists());
        assertTrue(CdemoUtility.retrievePhotoFile("sm_MI1000_103.jpg", "MI1000", app, 1).exists());
        assertTrue(CdemoUtility.getPlistFile(app, "MI1000").length() > 0);
        // The plist no longer starts with the text written before retrieval, so retrieval replaced
        // the file instead of adding to it.
        assertFalse(new String(Files.readAllBytes(CdemoUtility.getPlistFile(app, "MI1000").toPath())).startsWith("stale"));

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView recordList = (ListView) records.findViewById(android.R.id.list);
        // A single row shows that retrieval created exactly one record.
        assertEquals(1, recordList.getAdapter().getCount());

        // Resumed from its details: its last question inspected again, whose Next finds the stage done; then the details.
        Ui.tap(records, "2012 BMW 3 Series");
        RecordDetailsActivity recordDetails = Ui.next(records, RecordDetailsActivity.class);
        assertEquals("Black", colour(recordDetails, "Exterior Colour:"));
        assertEquals("Tan", colour(recordDetails, "Interior Colour:"));
        recordDetails.findViewById(R.id.resume_button).performClick();
        StagesActivity stages = Ui.next(recordDetails, StagesActivity.class);
        Ui.tap(stages, "Exterior");
        QuestionListActivity questions = Ui.next(stages, QuestionListActivity.class);
        Ui.tap(questions, "Tires");
        // Tapping an answered question opens a dialog, and its re-inspect button opens that
        // question again.
        ShadowDialog.getLatestDialog().findViewById(R.id.re_inspect_btn).performClick();
        QuestionActivity last = Ui.next(questions, QuestionActivity.class);
        ((EditText) last.findViewById(R.id.answerTextField)).setText("Goodyear");
        Ui.tap(last, "Next");
        // Next on the last question goes back to the stage list, and Next there goes on to the
        // record details, which ends the path.
        StagesActivity finished = Ui.next(last, StagesActivity.class);
        Ui.tap(finished, "Next");
        Ui.next(finished, RecordDetailsActivity.class);
    }

    @Test
    public void retrieveShowsWhyItCannot() throws Exception {
        signIn("tryout", "welcome1");
        // The server has no inspection under this id, so the service answers with the message
        // checked below.
        StudioActivityDetails gone = details("MI404");
        gone.findViewById(R.id.btn_retreive_to_device).performClick();
        Robolectric.buildIntentService(InspectionService.class, next(InspectionService.class)).handleIntent();
        idle();
        assertEquals("No inspection found with id MI404", message());

        // A local record with the same id and user makes retrieve refuse at once. The message is
        // read right after the click, without running InspectionService.
        Record kept = new Record();
        kept.setInspectionId("MI1000");
        kept.setUserName("tryout");
        Database.create(kept);
        details("MI1000").findViewById(R.id.btn_retreive_to_device).performClick();
        assertEquals(app.getString(R.string.records_already_exists), message());
    }

    @Test
    public void screensTakeLateProgressLetGoOfTheirReceiversAndUpGoesBack() throws Exception {
        signIn("tryout", "welcome1");
        Intent progress = new Intent(StudioFragment.ACTION_PROGRESS_INDICATOR_CHANGED);
        ActivityController<StudioActivity> studio = Robolectric.buildActivity(StudioActivity.class).setup();
        // Progress broadcasts that arrive before the menu exists must be taken by the running
        // screen without failing.
        app.sendBroadcast(new Intent(progress).putExtra("status", 1));  // a search started before a rotation
        app.sendBroadcast(new Intent(progress).putExtra("status", 2));
        idle();
        RoboMenu menu = new RoboMenu(studio.get());
        studio.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        studio.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_reload));
        ((Messenger) next(CacheRecordService.class).getParcelableExtra("messenger")).send(Message.obtain(null, 3));
        idle();
        studio.pause().stop().destroy();
        // After destroy, no receiver may remain registered for the progress action.
        assertTrue(shadowOf(app).getReceiversForIntent(progress).isEmpty());

        ActivityController<StudioActivityDetails> details = Robolectric.buildActivity(StudioActivityDetails.class,
                new Intent(app, StudioActivityDetails.class).putExtra(StudioFragment.CACHE_RECORD_SELECTED,
                        new Gson().fromJson("{inspectionId: MI1000, createDate: 0}", CacheRecord.class))).setup();
        // A retrieve is under way when the screen is left, and its progress receiver must still be
        // gone after destroy.
        details.get().findViewById(R.id.btn_retreive_to_device).performClick();
        shadowOf(details.get()).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(details.get()).getNextStartedActivity();
        assertEquals(StudioActivity.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing StudioActivity and drops what sits above
        // it, instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        details.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(StudioFragmentDetails.ACTION_PROGRESS_INDICATOR_CHANGED)).isEmpty());
    }

    @Test
    public void retrieveFromAnUnreachableServerOrAnEmptyAnswerShowsTheServerError() throws Exception {
        signIn("tryout", "welcome1");
        // Both failures must end in the server_error alert: first no connection at all, then a
        // reply with an empty body.
        serverUnreachable();
        details("MI1000").findViewById(R.id.btn_retreive_to_device).performClick();
        Robolectric.buildIntentService(InspectionService.class, next(InspectionService.class)).handleIntent();
        idle();
        assertEquals(app.getString(R.string.server_error), message());

        List<String> asked = serverAnswering("");
        details("MI1000").findViewById(R.id.btn_retreive_to_device).performClick();
        Robolectric.buildIntentService(InspectionService.class, next(InspectionService.class)).handleIntent();
        idle();
        // A single request shows the empty reply was not retried.
        assertEquals(1, asked.size());
        assertEquals(app.getString(R.string.server_error), message());
    }

    @Test
    @Config(qualifiers = "fr")
    public void searchOnAnUnreachableServerOrAnEmptyAnswerClosesItsProgressAndAFrenchDeviceAsksInFrench() throws Exception {
        signIn("tryout", "welcome1");
        StudioActivity studio = Robolectric.buildActivity(StudioActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(studio);
        studio.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SearchView search = (SearchView) ((ViewGroup) menu.getItem(0).getActionView()).getChildAt(0);
        serverUnreachable();
        search.setQuery("bmw", true);
        Robolectric.buildIntentService(CacheRecordService.class, next(CacheRecordService.class)).handleIntent();
        idle();
        // The progress dialog must be closed even though the search got no answer.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        List<String> asked = serverAnswering("");
        search.setQuery("audi", true);
        Robolectric.buildIntentService(CacheRecordService.class, next(CacheRecordService.class)).handleIntent();
        idle();
        // The search request must carry the device language in upper case; the request text is
        // also the failure message.
        assertTrue(asked.get(0), asked.get(0).contains("&device_lang=FR"));
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
    }

    private StudioActivityDetails details(String inspectionId) {
        // Gson reads these unquoted names and values leniently. Only the id and a zero createDate
        // are set, which is enough to start the details screen.
        CacheRecord record = new Gson().fromJson("{inspectionId: " + inspectionId + ", createDate: 0}", CacheRecord.class);
        Intent intent = new Intent(app, StudioActivityDetails.class).putExtra(StudioFragment.CACHE_RECORD_SELECTED, record);
        return Robolectric.buildActivity(StudioActivityDetails.class, intent).setup().get();
    }

    private static String colour(RecordDetailsActivity details, String label) {
        // The value is the second child of the label's parent, so this relies on each label and
        // its value sharing one row layout.
        return ((TextView) ((ViewGroup) Ui.text(details, label).getParent()).getChildAt(1)).getText().toString();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Intent next(Class<?> service) {
        Intent started;
        // Services started before the wanted one are dropped from the queue. If none matches, the
        // empty queue returns null and the loop ends with an exception.
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(service.getName())) { }
        return started;
    }
}
