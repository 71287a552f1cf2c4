/*
 * Drives the records screens end to end under Robolectric with native graphics. Records are built
 * through the app's own services and answer saving. The tests then click through the list,
 * details, gallery, clone and option screens, and check the database, the files on disk and what
 * the local test server returns. Every test starts signed in with reference data refreshed.
 * inspectedRecord leaves the current decode in Mi.Current pointing at the record made last. Intent
 * services never run by themselves: runStarted and buildIntentService run them synchronously, and
 * await polls the main looper for work done by background tasks.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.data.model.Answer;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.PhotoPoint;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.service.CategoryService;
import com.bramerix.mobileinspect.app.mi.service.InspectionTypeService;
import com.bramerix.mobileinspect.app.mi.service.MakeModelService;
import com.bramerix.mobileinspect.app.mi.service.PreWorkflowService;
import com.bramerix.mobileinspect.app.mi.service.RefreshDataService;
import com.bramerix.mobileinspect.app.mi.service.VehicleMajorOptionService;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspector.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vendor.Route;

/** Records list, record details and submit, photo gallery and clone, run as a user runs them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordJobsTest extends AppTest {

    /**
     * Runs before each test so that every record and service call below belongs to the user
     * "tryout", the name the list and delete checks query by.
     */
    @Before
    public void signedIn() {
        // External storage is reported as mounted, so code that checks its state before writing
        // photos, videos or inspection files finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("tryout", "welcome1");
        // After sign-in the sign-in screen refreshes the data (makes and models, tires).
        Robolectric.buildIntentService(RefreshDataService.class, new Intent(app, RefreshDataService.class)).handleIntent();
    }

    /**
     * Builds two finished records. The Prius, made second, is row 0 and is checked for deletion.
     * The remaining record then goes through the menu item with id 10, which after confirmation
     * removes every record of the user along with its photo points and photo folder.
     */
    @Test
    public void recordsAreListedAndDeleted() {
        String kept = inspectedRecord("Ford", "F-150", true);
        String deleted = inspectedRecord("Toyota", "Prius", false);
        RecordsActivity screen = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Only two records exist, so both rows are laid out as children; with more records
        // getChildCount would count only the visible rows.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("2012 Toyota Prius", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A record left at status 1 by inspectedRecord is shown as Finished.
        assertEquals("Finished", ((TextView) row.findViewById(R.id.status)).getText().toString());

        // The checkbox marks the Prius. Rebinding the same view on the next line tests that the
        // mark follows the record and not the reused view, since Delete must still remove the
        // Prius and keep the Ford.
        row.findViewById(R.id.checkbox).performClick();
        list.getAdapter().getView(1, row, list);  // scrolling rebinds the checked row's view to the other record
        find(screen.getWindow().getDecorView(), "Delete").performClick();
        // Lets work posted by the delete finish before the adapter and the database are read.
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, RecordDao.findByInspectionId(deleted));
        // The Ford is the only record left for the user, so index 0 must be it.
        assertEquals(kept, RecordDao.findByUsernameLastFirst("tryout").get(0).getInspectionId());

        shadowOf(screen).clickMenuItem(10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(RecordDao.findByUsernameLastFirst("tryout").isEmpty());
        assertTrue(AnswersDao.photoPointsByInspectionId(kept, true).isEmpty());
        // The kept record's photo folder must be gone too, not only its database rows.
        assertFalse(CdemoUtility.retrieve_inspection_Photo_Directory(kept, app, "photos").exists());
    }

    /**
     * Follows one Ford record with media from the list into its details and through the photo,
     * video and video upload entry points. It then submits the record and reads back what the
     * server stored and the report page it serves.
     */
    @Test
    public void recordDetailsSubmitAnswersAndPhotosAndOpenReport() throws Exception {
        String id = inspectedRecord("Ford", "F-150", true);
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView list = (ListView) records.findViewById(android.R.id.list);
        // Position 0 is the only record; the click starts RecordDetailsActivity, and that intent
        // is then built into the real screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(records).getNextStartedActivity();
        RecordDetailsActivity screen = Robolectric.buildActivity(RecordDetailsActivity.class, opened).setup().get();
        assertEquals("2012 Ford F-150", text(screen, R.id.vehicle_info));
        assertEquals("Finished", text(screen, R.id.status));
        assertNotNull(find(screen.findViewById(R.id.summary_table), "F-150"));

        screen.findViewById(R.id.photo).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The record was made with media, so its two photo points reach the gallery as a list of
        // two.
        assertEquals(2, ((List<?>) gallery.getSerializableExtra("photoes_list")).size());
        screen.findViewById(R.id.video).performClick();
        assertEquals(VideoGalleryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.action_upload_video_button).performClick();
        Intent stitch = shadowOf(screen).getNextStartedActivity();
        assertEquals(StitchVideoActivity.class.getName(), stitch.getComponent().getClassName());
        // Only an OK result from the stitch screen moves on to the upload screen.
        shadowOf(screen).receiveResult(stitch, Activity.RESULT_OK, null);
        assertEquals(UploadVideoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.action_button).performClick();
        // Submission runs in background tasks, so the test polls until the record reaches status
        // 4, which the screen then shows as Submitted.
        await(() -> RecordDao.findByInspectionId(id).getStatus() == 4);
        assertEquals("Submitted", text(screen, R.id.status));
        String kept = get("/mobilerequest.do?method=retriveRecordAnswers&inspection_id=" + id);
        // The message argument prints the whole server response if the Michelin answer or
        // "is_compete":1 is missing.
        assertTrue(kept, kept.contains("\"answer\":\"Michelin\"") && kept.contains("\"is_compete\":1"));
        // split drops trailing empty strings, so two occurrences of the uploaded mark give three
        // pieces, one per photo sent.
        assertEquals(kept, 3, kept.split("\"photoUploaded\":1").length);
        // After a full submit, the list fetched with false holds no photo point.
        assertTrue(AnswersDao.photoPointsByInspectionId(id, false).isEmpty());

        screen.findViewById(R.id.action_view_report).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, report).setup().get();
        // The report URL is taken from what the web view was told to load; the shadow only records
        // it, so the page is fetched directly below.
        String url = shadowOf((WebView) web.findViewById(R.id.webView_report)).getLastLoadedUrl();
        Route.to(server.port());  // the report host reaches the vendor replacement, as a browser's fetch would
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("2012 Ford F-150") && page.contains("Michelin"));
    }

    /**
     * Submits three times: once with the server unreachable, once with one photo file moved away,
     * and once with everything in place. The record must survive each failure and reach status 4
     * at the end.
     */
    @Test
    public void failedSubmissionsKeepTheRecordForAnotherTry() throws Exception {
        String id = inspectedRecord("Ford", "F-150", true);
        RecordDetailsActivity screen = Robolectric.buildActivity(RecordDetailsActivity.class,
                new Intent(app, RecordDetailsActivity.class).putExtra("saved_info_last_inspection_id", id)).setup().get();
        // Saved so the server name can be put back under PREF_SERVER_NAME after the first failed
        // attempt.
        String serverName = Mi.Current.Server();
        serverUnreachable();
        screen.findViewById(R.id.action_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failed attempt leaves the status as it was and the button enabled for another try.
        assertEquals("Finished", text(screen, R.id.status));
        assertTrue(screen.findViewById(R.id.action_button).isEnabled());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MiConstant.PREF_SERVER_NAME, serverName).commit();
        PhotoPoint lost = AnswersDao.photoPointsByInspectionId(id, false).get(1); // sent last
        File photo = new File(CdemoUtility.getFullInspectionPhotoPath(id, app), lost.getPhotoName());
        File aside = new File(photo.getPath() + ".aside");
        // Moving the last-sent photo aside makes only that one upload fail.
        assertTrue(photo.renameTo(aside));
        screen.findViewById(R.id.action_button).performClick();
        await(() -> RecordDao.findByInspectionId(id).getStatus() == 3);
        // Status 3 shows as Photos partly submitted, and the photo that could not be read is now
        // the only pending entry.
        assertEquals("Photos partly submitted", text(screen, R.id.status));
        assertEquals(lost.getPhotoName(), AnswersDao.photoPointsByInspectionId(id, false).get(0).getPhotoName());
        assertEquals(1, AnswersDao.photoPointsByInspectionId(id, false).size());

        // With the file back, the third submit sends the remaining photo and finishes.
        assertTrue(aside.renameTo(photo));
        screen.findViewById(R.id.action_button).performClick();
        await(() -> RecordDao.findByInspectionId(id).getStatus() == 4);
        assertTrue(get("/mobilerequest.do?method=retriveRecordAnswers&inspection_id=" + id).contains("\"is_compete\":1"));
    }

    /**
     * The answers reach the server but the following call does not. The record must end at status
     * 2 rather than 4, and the connection toast must be shown.
     */
    @Test
    public void failedUploadAcknowledgementIsReported() throws Exception {
        String id = inspectedRecord("Ford", "F-150", false);
        RecordDetailsActivity screen = Robolectric.buildActivity(RecordDetailsActivity.class,
                new Intent(app, RecordDetailsActivity.class).putExtra("saved_info_last_inspection_id", id)).setup().get();
        // A one-element array lets the lambda count tasks, since captured locals must be
        // effectively final.
        int[] tasks = {0};
        ShadowPausedAsyncTask.overrideExecutor(task -> {  // the connection drops after the answers are sent
            // The first background task runs against the working server, and the server is cut
            // just before the second starts. Each task gets its own thread, so await can keep
            // running the looper meanwhile.
            if (++tasks[0] == 2) serverUnreachable();
            new Thread(task).start();
        });
        screen.findViewById(R.id.action_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to connect to server. Please check your network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(2, RecordDao.findByInspectionId(id).getStatus());
    }

    /**
     * Opens the gallery of a record with two photo points and moves to the second one. It then
     * replaces that photo once from the gallery picker and once from the camera, with a screen
     * rotation in between.
     */
    @Test
    public void photoGalleryReplacesTheSelectedPhotoFromGalleryOrCamera() throws Exception {
        String id = inspectedRecord("Ford", "F-150", true);
        RecordDetailsActivity details = Robolectric.buildActivity(RecordDetailsActivity.class,
                new Intent(app, RecordDetailsActivity.class).putExtra("saved_info_last_inspection_id", id)).setup().get();
        details.findViewById(R.id.photo).performClick();
        ActivityController<PhotoGalleryActivity> shown = Robolectric.buildActivity(PhotoGalleryActivity.class,
                shadowOf(details).getNextStartedActivity()).setup();
        PhotoGalleryActivity screen = shown.get();
        assertEquals("Front photo", text(screen, R.id.label));
        Gallery gallery = (Gallery) screen.findViewById(R.id.gallery1);
        // A fresh adapter view for position 1 is clicked with id 1, which moves the label to the
        // second photo's question.
        gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
        assertEquals("Body condition", text(screen, R.id.label));

        shadowOf(screen).clickMenuItem(R.id.re_take);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_btn).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these blue JPEG bytes for the picked uri, so the app
        // reads them as the chosen image.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(Color.BLUE)));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The replacement is stored under a new name on the answer to question 101, with an
        // sm_-prefixed thumbnail beside it.
        String replaced = AnswersDao.getAnswerByQuestionId(101, id).getPhotoName();
        assertTrue(new File(CdemoUtility.getFullInspectionPhotoPath(id, app), "sm_" + replaced).exists());
        assertEquals(Color.BLUE, photoColor(id, replaced));

        // From here on, calls to the MediaStore authority land in MediaScanner, which records the
        // path the app passes and answers with a fixed content uri.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf(screen).clickMenuItem(R.id.re_take);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        screen = shown.recreate().get();  // rotated while the camera is open
        // The camera output is written only now, to the path MediaScanner was given, as a camera
        // would fill it while the screen was away.
        try (FileOutputStream out = new FileOutputStream(MediaScanner.scanned)) {
            out.write(jpeg(Color.GREEN));
        }
        // The result goes to the recreated screen, which must still know which photo it is
        // replacing.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Color.GREEN, photoColor(id, AnswersDao.getAnswerByQuestionId(101, id).getPhotoName()));
        // There are still two photo points, so each replacement took an old photo's place rather
        // than adding one.
        assertEquals(2, AnswersDao.photoPointsByInspectionId(id, true).size());
    }

    /**
     * Clones a submitted record. The type screen opens with the source's category and type, the
     * category is changed through CategoryActivity and another type is chosen. The whole
     * new-inspection path then runs to StagesActivity, including a rotation of the options screen.
     */
    @Test
    public void cloneChangesCategoryAndTypeAndCopiesPhotosAndVideos() throws Exception {
        String source = inspectedRecord("Ford", "F-150", true);
        // The source is moved to status 4 first, so the clone starts from a submitted record.
        RecordDao.updateInspectionStatus(source, 4);
        RecordDetailsActivity details = Robolectric.buildActivity(RecordDetailsActivity.class,
                new Intent(app, RecordDetailsActivity.class).putExtra("saved_info_last_inspection_id", source)).setup().get();
        shadowOf(details).clickMenuItem(R.id.menu_clone);
        Intent clone = shadowOf(details).getNextStartedActivity();
        InspectionTypeActivity types = Robolectric.buildActivity(InspectionTypeActivity.class, clone).setup().get();
        runStarted(InspectionTypeService.class);
        // The type list fills only after the started service and the screen's background load,
        // hence the polling.
        await(() -> text(types, R.id.tv_cloned_inspection_type).equals("Quick check"));
        assertEquals("Cars", text(types, R.id.selected_category_text));
        ListView shownTypes = (ListView) types.findViewById(android.R.id.list);
        await(() -> shownTypes.getChildCount() == 2);
        // Row order is not fixed, so the index of the source's type is found by its text.
        int quick = "Quick check".equals(((TextView) shownTypes.getChildAt(0)).getText().toString()) ? 0 : 1;
        View highlighted = shownTypes.getChildAt(quick);
        assertNotNull(highlighted.getBackground());
        // Rebinding the highlighted view to the other type must clear its background, or recycled
        // rows would stay highlighted.
        assertNull(shownTypes.getAdapter().getView(1 - quick, highlighted, shownTypes).getBackground());  // recycled for the other type

        types.findViewById(R.id.imageButton_edit_category).performClick();
        Intent pick = shadowOf(types).getNextStartedActivity();
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class, pick).setup().get();
        ListView categoryList = (ListView) categories.findViewById(android.R.id.list);
        await(() -> categoryList.getChildCount() == 2);
        clickRow(categoryList, "Trucks");
        // CategoryActivity's result code and intent are handed back by hand, as the system would
        // do when it finishes.
        shadowOf(types).receiveResult(pick, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        assertEquals("Trucks", text(types, R.id.selected_category_text));

        ListView typeList = (ListView) types.findViewById(android.R.id.list);
        int[] loads = {0};
        // Counting onChanged tells a fresh load apart from the old list, which already had two
        // rows and would satisfy the wait at once.
        typeList.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { loads[0]++; }
        });
        runStarted(InspectionTypeService.class);
        await(() -> loads[0] > 0 && typeList.getChildCount() == 2);
        clickRow(typeList, "Condition report");
        runStarted(PreWorkflowService.class);
        Intent next = shadowOf(types).getNextStartedActivity();
        assertEquals(NewInspectionActivity.class.getName(), next.getComponent().getClassName());
        NewInspectionActivity vin = Robolectric.buildActivity(NewInspectionActivity.class, next).setup().get();
        // The clone reaches the VIN screen with N/A, the VIN the source's record was made with.
        assertEquals("N/A", text(vin, R.id.vin));
        vin.findViewById(R.id.submit_button).performClick();
        idle();
        // Confirms the dialog that the submit opened before make and model are shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MakeModelActivity makeModel = Robolectric.buildActivity(MakeModelActivity.class, shadowOf(vin).getNextStartedActivity()).setup().get();
        assertEquals("Ford", text(makeModel, R.id.editMake));
        shadowOf(makeModel).clickMenuItem(R.id.menu_continue);
        runStarted(MakeModelService.class);
        ActivityController<VehicleMajorOptionActivity> rotated = Robolectric.buildActivity(VehicleMajorOptionActivity.class,
                shadowOf(makeModel).getNextStartedActivity()).setup().recreate();
        VehicleMajorOptionActivity options = rotated.get();
        shadowOf(options).clickMenuItem(R.id.menu_submit);
        runStarted(VehicleMajorOptionService.class);
        assertEquals(StagesActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        rotated.pause().stop().destroy();
        // After destroy, no receiver for the submit progress action may remain registered,
        // including one from the instance that was recreated.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(VehicleMajorOptionActivity.ACTION_SUBMIT_PROGRESS)).isEmpty());

        // The submit made the clone's decode current, so its inspection id names the copy.
        String copy = Mi.Current.DecodeResponse().getInspectionId();
        Record cloned = RecordDao.findByInspectionId(copy);
        // The clone takes category 12, the Trucks picked above, not the source's 11.
        assertEquals(Integer.valueOf(12), cloned.getCatId());
        assertEquals("Condition report", cloned.getTypeName());
        assertEquals(2, AnswersDao.photoPointsByInspectionId(copy, true).size());
        for (PhotoPoint photo : AnswersDao.photoPointsByInspectionId(copy, true)) {
            // The copied photos must be the red ones inspectedRecord made for the source.
            assertEquals(Color.RED, photoColor(copy, photo.getPhotoName()));
        }
        assertTrue(new File(CdemoUtility.getVideosDirPath(copy, app), AnswersDao.videoPointsByInspectionId(copy).get(0).getVideoName()).exists());
        assertTrue(get("/mobilerequest.do?method=retriveRecordAnswers&inspection_id=" + copy).contains("\"vehicleCategory\":\"Trucks\""));
    }

    /**
     * Checks that CloneActivity lists the two types. It also checks that the type screen's edit
     * button still opens the category list when the record's category matches no loaded category.
     */
    @Test
    public void cloneScreensListTypesAndEditACategoryNotInTheList() throws Exception {
        String source = inspectedRecord("Ford", "F-150", false);
        CloneActivity clone = Robolectric.buildActivity(CloneActivity.class,
                new Intent(app, CloneActivity.class).putExtra("inspection_id_key", source)).setup().get();
        Robolectric.buildIntentService(InspectionTypeService.class, new Intent(app, InspectionTypeService.class)).handleIntent();
        ListView cloneTypes = (ListView) clone.findViewById(R.id.listView_types);
        await(() -> cloneTypes.getChildCount() == 2);

        Record record = RecordDao.findByInspectionId(source);
        record.setCatId(1);  // a category id that no category of the list has
        Database.update(record);
        InspectionTypeActivity types = Robolectric.buildActivity(InspectionTypeActivity.class,
                new Intent(app, InspectionTypeActivity.class).putExtra("KEY_RECORD_ID", record.getId())).setup().get();
        types.findViewById(R.id.imageButton_edit_category).performClick();
        assertEquals(CategoryActivity.class.getName(), shadowOf(types).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Resubmitting the major options of an existing Quick check record, after the decode's type is
     * changed, must report no error. It must also rewrite the inspection file with the new type's
     * three stages.
     */
    @Test
    public void majorOptionsSubmittedAgainWithAnotherTypeGetTheNewWorkflow() {
        String id = inspectedRecord("Ford", "F-150", false);  // a Quick check: one stage
        InspectionType report = new InspectionType();
        report.typeId = 1;
        report.description = "Condition report";
        Mi.Current.DecodeResponse().setInspectionType(report);
        // -1 goes in as CLONE_RECORD_ID, where the clone test below passes the source record's id.
        List<Bundle> results = submitOptions(-1);
        assertEquals(null, results.get(0).getString(VehicleMajorOptionService.ERROR));
        assertEquals(3, new InspectionDataSource(CdemoUtility.getFullInspectionFilePath(id, app), id).getAllStages().size());
    }

    /**
     * The Prius is made last, so it is the current decode the options are submitted for, with the
     * Ford set as the record to clone from. With the server down there must be exactly one error
     * result, and none of the Ford's photos may appear on the Prius.
     */
    @Test
    public void failedCloneSubmissionReportsOnceAndCopiesNothing() {
        String source = inspectedRecord("Ford", "F-150", true);
        String copy = inspectedRecord("Toyota", "Prius", false);
        Mi.Current.SetClonedRecord(RecordDao.findByInspectionId(source));
        serverUnreachable();
        List<Bundle> results = submitOptions(RecordDao.findByInspectionId(source).getId());
        assertEquals(1, results.size());
        assertNotNull(results.get(0).getString(VehicleMajorOptionService.ERROR));
        assertTrue(AnswersDao.photoPointsByInspectionId(copy, true).isEmpty());
    }

    /** Submits the major options of the current decode as the options screen does; the results it got back. */
    private List<Bundle> submitOptions(int cloneRecordId) {
        List<Bundle> results = new ArrayList<>();
        // The receiver posts through a main-looper handler, so results arrive only when idle runs
        // that looper; reading the list earlier would find it empty.
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((code, data) -> results.add(data));
        // Runs synchronously with the first body name of the current decode.
        Robolectric.buildIntentService(VehicleMajorOptionService.class, new Intent(app, VehicleMajorOptionService.class)
                .putExtra("CURRENT_BODY", Mi.Current.DecodeResponse().getBodyNames().get(0)).putExtra("CLONE_RECORD_ID", cloneRecordId)
                .putExtra(VehicleMajorOptionService.EXTRA_STATUS_RECEIVER, receiver)).handleIntent();
        idle();
        return results;
    }

    /**
     * Finds the laid-out row whose text1 equals the text and clicks it, using its index as both
     * position and id; if no row matches, an AssertionError names the missing row.
     */
    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** Runs, as the system would, the services of this kind that the screens started. */
    private void runStarted(Class<? extends IntentService> kind) {
        // Every queued started service is taken off the queue, and those of other kinds are
        // dropped rather than kept. A call for one kind therefore loses the others started before
        // it.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(kind.getName())) {
                Robolectric.buildIntentService(kind, started).handleIntent();
            }
        }
        idle();
    }

    /** Runs the main looper until the screens' background loads and tasks have brought the condition about. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 20 ms, about six seconds, before the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The device's media scanner, which turns the camera's output file into a content uri (targetSdk 22). */
    public static class MediaScanner extends ContentProvider {
        /**
         * Holds the arg of the last call, which the camera test treats as the file the camera
         * should fill. It is static because Robolectric, not the test, creates the provider
         * instance.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        /**
         * The remaining methods only complete ContentProvider and return empty results.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String text(Activity screen, int id) {
        // Fails with ClassCastException if the view is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String get(String path) throws IOException {
        // Plain GET to the test server on localhost; an error status makes openStream throw,
        // failing the test with an IOException.
        try (InputStream in = new URL("http://localhost:" + server.port() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The view showing this text (or described by it) under root, or null. */
    private static View find(View root, String text) {
        // && binds before ||, so the content description is compared for every view but the text
        // only for a TextView; a missing description becomes the string "null".
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) || text.contentEquals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        // Depth-first over the children, returning the first match in tree order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // ---- state made through the app's own code ----

    /** A record as VehicleMajorOptionService creates it, answered (with photos and a video) as the question screen saves answers. */
    private String inspectedRecord(String make, String model, boolean withMedia) {
        // Categories are loaded through CategoryService first because the category with catId 11
        // is read back from the database; get(0) fails if it is absent.
        Robolectric.buildIntentService(CategoryService.class, new Intent(app, CategoryService.class)).handleIntent();
        Mi.Current.preWorkflowData().setCategory(Database.findBy(Category.class, "catId", 11).get(0));
        InspectionType type = new InspectionType();
        type.typeId = 2;
        type.description = "Quick check";
        Mi.Current.preWorkflowData().setInspectionType(type);
        // Before make and model are sent, the current decode holds only the VIN N/A.
        DecodeResponse failed = new DecodeResponse();
        failed.setVin("N/A");
        Mi.Current.DecodeResponse(failed);
        DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
        final DecodeResponse[] decoded = new DecodeResponse[1];
        // The array lets the receiver hand the decode back to this method.
        receiver.setReceiver((code, data) -> decoded[0] = (DecodeResponse) data.getSerializable(MakeModelService.DECODED_RESPONSE));
        Robolectric.buildIntentService(MakeModelService.class, new Intent(app, MakeModelService.class)
                .putExtra("MAKE_MODEL_YEAR", "2012").putExtra("MAKE_MODEL_MAKE", make).putExtra("MAKE_MODEL_MODEL", model)
                .putExtra(MakeModelService.EXTRA_STATUS_RECEIVER, receiver)).handleIntent();
        // Runs the main looper so the receiver, posting through its handler, has filled
        // decoded[0].
        idle();
        // The same receiver goes to VehicleMajorOptionService, so it is emptied first to keep that
        // service's results from replacing decoded[0].
        receiver.setReceiver((code, data) -> { });
        Mi.Current.DecodeResponse(decoded[0]);
        // This call creates the record and its inspection file for the decode's inspection id.
        Robolectric.buildIntentService(VehicleMajorOptionService.class, new Intent(app, VehicleMajorOptionService.class)
                .putExtra("CURRENT_BODY", decoded[0].getBodyNames().get(0))
                .putExtra(VehicleMajorOptionService.EXTRA_STATUS_RECEIVER, receiver)).handleIntent();
        idle();
        String id = decoded[0].getInspectionId();
        // Only the first stage is answered, which for the one-stage Quick check covers every
        // question.
        Stage stage = new InspectionDataSource(CdemoUtility.getFullInspectionFilePath(id, app), id).getAllStages().get(0);
        for (Question q : stage.getQuestionsArray()) {
            String photo = withMedia && q.isPhotoPoint() ? photo(id) : null;
            String video = withMedia && q.getFormatId() == 7 ? video(id) : null;
            // Questions of format 2 get Good and all others get Michelin. Photo points get a
            // photo, and format 7 questions a video, only when withMedia is set.
            Answer.save(new Answer(stage, q, q.getFormatId() == 2 ? "Good" : "Michelin", null, null, photo, video, id, false));
        }
        // Status 1 is what the screens show as Finished.
        RecordDao.updateInspectionStatus(id, 1);
        return id;
    }

    /** A photo as the camera leaves it in the temp file, kept as the question screen keeps it. */
    private String photo(String inspectionId) {
        // The same temp file serves every photo, so it is overwritten before each save.
        try (FileOutputStream out = new FileOutputStream(CdemoUtility.getTempFile(app))) {
            out.write(jpeg(Color.RED));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The random number from 10000 to 99999 becomes the photo's name; for example, 48213 gives
        // 48213.jpg.
        long generated = CdemoUtility.randonInt(10000, 99999);
        // Saves the temp file into the inspection's photo set; a null result fails the test here.
        assertNotNull(CdemoUtility.savePhotoSetAndReturnThumbImage(Uri.fromFile(CdemoUtility.getTempFile(app)), inspectionId, app, generated));
        return generated + ".jpg";
    }

    private static byte[] jpeg(int color) {
        // A 64 by 48 bitmap filled with one colour and compressed at quality 90; a flat colour
        // keeps photoColor's reading stable despite JPEG loss.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The colour of a kept photo, to the nearest of red, green and blue. */
    private int photoColor(String inspectionId, String name) throws IOException {
        int p;
        try (InputStream in = new FileInputStream(new File(CdemoUtility.getFullInspectionPhotoPath(inspectionId, app), name))) {
            // Pixel (1,1) is enough, since every test image is one flat colour.
            p = BitmapFactory.decodeStream(in).getPixel(1, 1);
        }
        // Red above 128 wins, then green above 128, and anything else counts as blue; for example,
        // a decoded pixel of (3, 250, 1) gives GREEN.
        return Color.red(p) > 128 ? Color.RED : Color.green(p) > 128 ? Color.GREEN : Color.BLUE;
    }

    /** A recorded video as the question screen keeps it in the inspection's video folder. */
    private String video(String inspectionId) {
        // The video file always has the fixed name vid_1.mp4, and that returned name is what the
        // answer stores.
        try (FileOutputStream out = new FileOutputStream(new File(CdemoUtility.getVideosDirPath(inspectionId, app), "vid_1.mp4"))) {
            out.write(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return "vid_1.mp4";
    }
}
