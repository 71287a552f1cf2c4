/*
 * Drives the inspection screens end to end under Robolectric, from creating a record to finishing
 * it. Each test first builds a record with newRecord, which runs the same services the app uses
 * and stores the record's id in inspectionId. It then moves from screen to screen with follow,
 * which takes the activity the current screen just started and builds it from that intent. Answers
 * are given through list clicks, options-menu items and faked camera, gallery and video results.
 * answers() and photoFile() read the database and the photo folder for that id, so they only work
 * after newRecord has run.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.Answer;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Question;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.service.MakeModelService;
import com.bramerix.mobileinspect.app.mi.service.VehicleMajorOptionService;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspector.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Inspecting a record stage by stage: stages, question list, questions with photos and damage, review, re-inspect, delete. */
public class InspectStagesTest extends AppTest {

    /** The system media scanner, which the platform asks when an app targeting API 22 hands the camera a file:// output. */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        /**
         * Returning true makes the provider count as started; the data methods below are empty and
         * only call returns anything.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Set by newRecord from the extra of the stages intent; answers(), photoFile() and the stage
     * lookups in the finish-button test all depend on it.
     */
    private String inspectionId;

    @Before
    public void storageAndMediaScanner() {
        // Runs before every test, so each test starts with external storage reported as mounted
        // and MediaScanner registered under MediaStore.AUTHORITY, where calls to that authority
        // reach it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void inspectsEveryStageThenGoesOnToTheRecordDetails() throws Exception {
        Intent stagesIntent = newRecord("tryout", "welcome1");
        StagesActivity stages = Robolectric.buildActivity(StagesActivity.class, stagesIntent).setup().get();
        // rows joins the labels of the rows drawn with the given icon, so a fresh record shows all
        // three stages unchecked.
        assertEquals("Exterior Interior Mechanical", rows(stages, R.drawable.unchecked));
        click(stages, android.R.id.list, 0);
        QuestionListActivity list = follow(stages, QuestionListActivity.class);
        click(list, android.R.id.list, 0);
        QuestionActivity q = follow(list, QuestionActivity.class);
        assertEquals("Body condition", label(q));
        // The count starts at zero answered; the walk below gives twelve answers, the extra one
        // being the damage follow-up.
        assertTrue(text(q, R.id.progress).startsWith("Progress: 0/11."));

        // Pressing Next with nothing chosen only shows a toast and stores no answer.
        menu(q, R.id.menu_next);
        assertEquals(q.getString(R.string.no_valid_answer), ShadowToast.getTextOfLatestToast());
        assertEquals(0, answers().size());

        // The camera photo comes first; row 1 is the answer that brings up the damage follow-up,
        // and row 0 of the follow-up opens the damage screen for a result.
        photo(q, R.id.camera_btn);
        click(q, R.id.list, 1);
        assertEquals("Where is the damage?", label(q));
        click(q, R.id.list, 0);
        Intent asked = shadowOf(q).getNextStartedActivityForResult().intent;
        // The damage screen is built from the same intent the question screen asked for, and its
        // result code and intent are handed back through receiveResult, as the system would do.
        DamageActivity damage = Robolectric.buildActivity(DamageActivity.class, asked).setup().get();
        // Severity row 1 is stored as "Moderate", as checked below.
        click(damage, R.id.damageList, 1);
        photo(damage, R.id.gallery_btn);
        damage.findViewById(R.id.save_button).performClick();
        shadowOf(q).receiveResult(asked, shadowOf(damage).getResultCode(), shadowOf(damage).getResultIntent());
        idle();

        // The array holds pairs: the answer to give, then the label expected next. null only
        // presses Next, an Integer clicks that row and a String is typed. For example, the pair
        // ("Michelin", "Odometer") types the tire answer on the Tires screen and expects the
        // Odometer screen next.
        Object[] rest = {null, "Front photo", null, "Tires", "Michelin", "Odometer", "42000", "Seats", 0, "Notes",
                "Clean inside", "Engine starts", 0, "Hours meter", "1200", "Asking price", "15000", "Engine running"};
        for (int i = 0; i < rest.length; i += 2) {
            next(q, rest[i]);
            assertEquals(rest[i + 1], label(q));
        }
        // From here on, AsyncTasks run at once on the calling thread, so the work started for each
        // video clip finishes before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A two-second clip for the current question, "Engine running"; the next clip below lasts
        // three seconds.
        video(q, 2);
        next(q, null);
        assertEquals("Under the hood", label(q));
        // A clip is named by the second its recording starts in; a recording takes longer than that.
        Thread.sleep(1000);
        video(q, 3);
        next(q, null);

        Map<Integer, Answers> stored = answers();
        // Twelve answers: the eleven questions counted by the progress line plus the damage
        // follow-up.
        assertEquals(12, stored.size());
        // 101 is "Body condition" and 102 its follow-up, which is stored with 101 as its parent
        // question.
        Answers body = stored.get(101), where = stored.get(102);
        assertEquals("Damaged", body.getAnswer());
        assertTrue(photoFile(body).exists());
        assertEquals("Front", where.getAnswer());
        assertEquals("Moderate", where.getSeverity());
        assertEquals(Integer.valueOf(101), where.getParentQuestionId());
        assertTrue(photoFile(where).exists());
        // 104 is the Tires question, answered with typed text.
        assertEquals("Michelin", stored.get(104).getAnswer());

        // The last Next leaves the question screen for the stages screen, where all three stages
        // are now checked.
        StagesActivity done = follow(q, StagesActivity.class);
        assertEquals("Exterior Interior Mechanical", rows(done, R.drawable.checked));
        ViewGroup layout = (ViewGroup) done.findViewById(R.id.body);
        // The last child of the body layout is the finish button; it opens the record details for
        // this inspection and sets the record's status to 1.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        Intent details = shadowOf(done).getNextStartedActivity();
        assertEquals(RecordDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(inspectionId, details.getStringExtra("saved_info_last_inspection_id"));
        assertEquals(1, RecordDao.findByInspectionId(inspectionId).getStatus());

        // The gallery shows both video points; none chosen, the stitch starts with the default pre-roll of one second.
        VideoTest.frame(CdemoUtility.getTempFile(app).getPath());
        Intent open = new Intent(app, VideoGalleryActivity.class).putExtra("saved_info_last_inspection_id", inspectionId);
        VideoGalleryActivity gallery = Robolectric.buildActivity(VideoGalleryActivity.class, open).setup().get();
        ListView videos = (ListView) gallery.findViewById(android.R.id.list);
        assertEquals("Engine running", VideoTest.text(videos, 1));
        assertEquals("Under the hood", VideoTest.text(videos, 2));
        // The two clip lengths in milliseconds after the one-second pre-roll: 1000 + 2000 + 3000 =
        // 6000.
        assertEquals(1000 + 2000 + 3000, VideoTest.stitch(gallery));
    }

    @Test
    public void questionListMarksAnswersAndReviewsReinspectsOrDeletesThem() {
        Intent stagesIntent = newRecord("tryout", "welcome1");
        QuestionListActivity list = openFirstStage(stagesIntent);
        click(list, android.R.id.list, 0);
        QuestionActivity q = follow(list, QuestionActivity.class);
        // Damaged, with a follow-up of Front and severity Minor and no photo; two Nexts then skip
        // "Front photo" and land on Tires.
        damage(q, 0);
        next(q, null);
        next(q, null);
        assertEquals("Tires", label(q));

        // A new list screen is built from the old intent so that it shows the answers stored
        // since; the controller is kept so the screen can be recreated later.
        ActivityController<QuestionListActivity> turned = Robolectric.buildActivity(QuestionListActivity.class, list.getIntent()).setup();
        list = turned.get();
        // Body condition gets the error icon, presumably because its photo was skipped; Front
        // photo, which was passed with Next, counts as done and Tires is still open.
        assertEquals("Body condition", rows(list, R.drawable.error));
        assertEquals("Front photo", rows(list, R.drawable.checked));
        assertEquals("Tires", rows(list, R.drawable.unchecked));
        RoboMenu panel = new RoboMenu(list);  // tryout may not pass all
        list.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, panel);
        assertFalse(panel.findItem(R.id.pass_all).isVisible());
        click(list, android.R.id.list, 1);  // the review dialog, then a rotation
        turned.recreate();
        // The dialog opened before recreate still works afterwards, and its Review button opens
        // the answer view from the new instance.
        ShadowDialog.getLatestDialog().findViewById(R.id.review_answer_btn).performClick();
        assertEquals("Front photo", text(follow(turned.get(), AnswerViewActivity.class), R.id.question_label));
        list = turned.get();
        StagesActivity stages = Robolectric.buildActivity(StagesActivity.class, stagesIntent).setup().get();
        // One stage has answers but is not complete, so the stages screen marks it as in progress.
        assertEquals("Exterior", rows(stages, R.drawable.in_progress));

        click(list, android.R.id.list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.review_answer_btn).performClick();
        AnswerViewActivity view = follow(list, AnswerViewActivity.class);
        assertEquals("Body condition", text(view, R.id.question_label));
        assertEquals("Damaged", text(view, R.id.firstLevelAnswer));
        ViewGroup shown = (ViewGroup) view.findViewById(R.id.container);
        // In the answer view the third child is the damage line, made of the location and the
        // severity, and the fourth child is an image.
        assertEquals("Front - Minor", ((TextView) shown.getChildAt(2)).getText().toString().trim());
        assertNotNull(((ImageView) shown.getChildAt(3)).getDrawable());

        click(list, android.R.id.list, 0);
        // Re-inspect deletes the answer and its follow-up and reopens the question.
        ShadowDialog.getLatestDialog().findViewById(R.id.re_inspect_btn).performClick();
        assertFalse(answers().containsKey(101));
        assertFalse(answers().containsKey(102));
        q = follow(list, QuestionActivity.class);
        assertEquals("Body condition", label(q));

        // Severity row 2 is stored as "Severe".
        damage(q, 2);
        assertEquals("Severe", answers().get(102).getSeverity());
        // The question screen still shows the follow-up; clicking its already answered row asks
        // whether to delete the earlier damage answer.
        click(q, R.id.list, 0);
        Dialog delete = ShadowDialog.getLatestDialog();
        assertEquals("Previously Selected Damage Descriptor", text(delete, R.id.message));
        delete.findViewById(R.id.delete_btn).performClick();
        idle();
        // Delete removes only the follow-up, keeps the parent answer and sends the user back to
        // the question list.
        assertFalse(answers().containsKey(102));
        assertTrue(answers().containsKey(101));
        assertEquals(QuestionListActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mandatoryPhotosAndEmptyOrDiscardedDamageAreNotStored() {
        // This sign-in makes "Body condition" a mandatory photo point, so no answer counts until a
        // photo is taken.
        QuestionListActivity list = openFirstStage(newRecord("inspector", "inspect1"));
        click(list, android.R.id.list, 0);
        QuestionActivity q = follow(list, QuestionActivity.class);
        next(q, 0);
        assertEquals("Mandatory photo point, please take a photo!", ShadowToast.getTextOfLatestToast());
        assertEquals("Body condition", label(q));
        assertEquals(0, answers().size());
        // The toast is cleared so that the next assertion can only pass on a new toast from the
        // follow-up click.
        ShadowToast.reset();
        click(q, R.id.list, 1);  // an answer with a follow-up question, still without the photo
        assertEquals("Mandatory photo point, please take a photo!", ShadowToast.getTextOfLatestToast());
        assertEquals("Body condition", label(q));

        photo(q, R.id.gallery_btn);
        click(q, R.id.list, 1);
        click(q, R.id.list, 0);
        Intent asked = shadowOf(q).getNextStartedActivityForResult().intent;
        DamageActivity damage = Robolectric.buildActivity(DamageActivity.class, asked).setup().get();
        damage.findViewById(R.id.save_button).performClick();
        // Saving with no damage row chosen is refused, and so is saving with a row but no photo;
        // the screen stays open both times.
        assertEquals("No answer has been provided!", ShadowToast.getTextOfLatestToast());
        click(damage, R.id.damageList, 0);
        damage.findViewById(R.id.save_button).performClick();
        assertEquals("Please take a photo!", ShadowToast.getTextOfLatestToast());
        assertFalse(damage.isFinishing());

        menu(damage, R.id.menu_cancel);
        Dialog discard = ShadowDialog.getLatestDialog();
        assertEquals("Discard answer and/or photo?", text(discard, R.id.message));
        // Discarding finishes the damage screen; once its result is handed back, the follow-up row
        // is left unchecked and nothing is stored for 102.
        discard.findViewById(R.id.delete_btn).performClick();
        assertTrue(damage.isFinishing());
        shadowOf(q).receiveResult(asked, shadowOf(damage).getResultCode(), shadowOf(damage).getResultIntent());
        idle();
        assertFalse(((ListView) q.findViewById(R.id.list)).isItemChecked(0));
        // The parent answer was stored together with its gallery photo, because choosing the
        // follow-up row saves it first.
        assertTrue(photoFile(answers().get(101)).exists());
        assertFalse(answers().containsKey(102));
    }

    @Test
    public void datePickersVideoButtonAndProgressKeepToTheirQuestion() throws Exception {
        QuestionListActivity list = openFirstStage(newRecord("tryout", "welcome1"));
        click(list, android.R.id.list, 0);
        // The click's started activity is read directly so its intent can be reused to build
        // several question screens below.
        idle();
        Intent asked = shadowOf(list).getNextStartedActivity();
        ActivityController<QuestionActivity> shown = Robolectric.buildActivity(QuestionActivity.class, asked).setup();
        // The progress line is still correct after the screen is recreated.
        assertTrue(text(shown.recreate().get(), R.id.progress).startsWith("Progress: 0/11."));

        Calendar today = Calendar.getInstance();
        String day = new SimpleDateFormat("yyyy/MM/dd").format(today.getTime());
        for (int format : new int[] {QuestionFragment.FORMAT_DATE_TIME_ANY_PICKER, QuestionFragment.FORMAT_DATE_TIME_FUTURE_PICKER}) {
            QuestionActivity q = as(asked, format);
            ShadowToast.reset();
            ((DatePicker) q.findViewById(R.id.datePicker)).updateDate(today.get(Calendar.YEAR) - 1, 0, 1);
            boolean any = format == QuestionFragment.FORMAT_DATE_TIME_ANY_PICKER;
            assertEquals(any ? (today.get(Calendar.YEAR) - 1) + "/01/01" : day, text(q, R.id.answerTextField).substring(0, 10));
            assertEquals(any ? null : "Date can not be set in the past", ShadowToast.getTextOfLatestToast());
        }

        QuestionActivity q = as(asked, QuestionFragment.FORMAT_VIDEO);  // a video question that is also a photo point
        photo(q, R.id.camera_btn);
        q.findViewById(R.id.add_video_button).performClick();
        // Once the photo is taken, the video button asks for ACTION_VIDEO_CAPTURE.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(q).getNextStartedActivityForResult().intent.getAction());
    }

    /** The question screen for the asked question given another format. */
    private static QuestionActivity as(Intent asked, int format) {
        // The question taken from the extra is changed and put into a copy of the intent, so all
        // the other extras of the asked intent stay the same.
        Question question = (Question) asked.getSerializableExtra("PASSED_QUESTION");
        question.setFormatId(format);
        return Robolectric.buildActivity(QuestionActivity.class, new Intent(asked).putExtra("PASSED_QUESTION", question)).setup().get();
    }

    @Test
    public void finishButtonShowsAgainWhenTheInspectionIsFinishableAgain() {
        Intent stagesIntent = newRecord("tryout", "welcome1");
        InspectionDataSource source = new InspectionDataSource(CdemoUtility.getFullInspectionFilePath(inspectionId, app), inspectionId);
        Stage last = null;
        for (Stage stage : source.getAllStages()) {
            // Every question of every stage is answered "Good" straight into storage, without
            // going through the screens; last ends up as the final stage.
            for (Question question : stage.getQuestionsArray()) Answer.save(new Answer(stage, question, "Good", null, null, null, null, inspectionId, false));
            last = stage;
        }
        ActivityController<StagesActivity> stages = Robolectric.buildActivity(StagesActivity.class, stagesIntent).setup();
        ViewGroup body = (ViewGroup) stages.get().findViewById(R.id.body);
        View finish = body.getChildAt(body.getChildCount() - 1);
        assertEquals(View.VISIBLE, finish.getVisibility());
        Question reopened = last.getQuestionsArray().get(0);
        // Deleting the answers to one question of the last stage makes the inspection unfinished
        // again.
        AnswersDao.deleteAnswerChainByParentQuestionId(reopened.getQuestionId(), inspectionId);
        // The button only changes after a pause and resume, which make the screen check the
        // answers again.
        stages.pause().resume();
        assertEquals(View.GONE, finish.getVisibility());
        Answer.save(new Answer(last, reopened, "Good", null, null, null, null, inspectionId, false));
        stages.pause().resume();
        assertEquals(View.VISIBLE, finish.getVisibility());
    }

    /** A record made the app's way: manual vehicle entry, then the major-options submit that stores the workflow plist. */
    private Intent newRecord(String user, String password) {
        // The VIN is "N/A", so the record goes through manual make and model entry, like a failed
        // decode.
        signIn(user, password);
        DecodeResponse failed = new DecodeResponse();
        failed.setVin("N/A");
        Mi.Current.DecodeResponse(failed);
        Category category = new Category();
        category.cat_id = 11;
        Mi.Current.preWorkflowData().setCategory(category);
        InspectionType type = new InspectionType();
        type.typeId = 1;
        type.description = "Condition report";
        Mi.Current.preWorkflowData().setInspectionType(type);
        MakeModelActivity entry = Robolectric.buildActivity(MakeModelActivity.class).create().get();
        // The make-model service runs on the entry screen's receiver, and idle delivers its
        // result.
        Robolectric.buildIntentService(MakeModelService.class, new Intent(entry, MakeModelService.class)
                .putExtra(MakeModelActivity.MAKE_MODEL_YEAR, "2013").putExtra(MakeModelActivity.MAKE_MODEL_MAKE, "Ford")
                .putExtra(MakeModelActivity.MAKE_MODEL_MODEL, "F-150").putExtra(MakeModelActivity.MAKE_MODEL_SERIES, "XLT")
                .putExtra(VehicleMajorOptionService.EXTRA_STATUS_RECEIVER, entry.getM_receiver())).handleIntent();
        idle();
        VehicleMajorOptionActivity options = Robolectric.buildActivity(VehicleMajorOptionActivity.class).create().get();
        // The first body name can only be read after the make-model step, which fills the body
        // names; with none, get(0) throws.
        Robolectric.buildIntentService(VehicleMajorOptionService.class, new Intent(options, VehicleMajorOptionService.class)
                .putExtra(VehicleMajorOptionActivity.CURRENT_BODY, Mi.Current.DecodeResponse().getBodyNames().get(0))
                .putExtra(VehicleMajorOptionService.EXTRA_STATUS_RECEIVER, options.getM_receiver())).handleIntent();
        idle();
        // The options screen reacts to the service result by starting the stages screen, whose
        // extra holds the new inspection id.
        Intent stages = shadowOf(options).getNextStartedActivity();
        assertEquals(StagesActivity.class.getName(), stages.getComponent().getClassName());
        inspectionId = stages.getStringExtra("saved_info_last_inspection_id");
        return stages;
    }

    private QuestionListActivity openFirstStage(Intent stagesIntent) {
        StagesActivity stages = Robolectric.buildActivity(StagesActivity.class, stagesIntent).setup().get();
        click(stages, android.R.id.list, 0);
        return follow(stages, QuestionListActivity.class);
    }

    /** Answers "Body condition" Damaged, then "Where is the damage?" Front with a severity picked on the damage screen (photo skipped). */
    private void damage(QuestionActivity q, int severity) {
        click(q, R.id.list, 1);
        click(q, R.id.list, 0);
        Intent asked = shadowOf(q).getNextStartedActivityForResult().intent;
        DamageActivity damage = Robolectric.buildActivity(DamageActivity.class, asked).setup().get();
        // Severity rows map as the tests check: 0 is Minor, 1 is Moderate and 2 is Severe.
        click(damage, R.id.damageList, severity);
        damage.findViewById(R.id.save_button).performClick();
        shadowOf(q).receiveResult(asked, shadowOf(damage).getResultCode(), shadowOf(damage).getResultIntent());
        idle();
    }

    /** Takes a photo through the add-photo button and the source dialog; the camera or gallery answers with a small JPEG. */
    private void photo(Activity screen, int source) {
        // The add-photo button opens a dialog, and source is the id of the button clicked there,
        // either the camera or the gallery button.
        screen.findViewById(R.id.add_photo_image).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        idle();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        if (source == R.id.camera_btn) {
            // The camera result carries no data; the JPEG is written to the file the app named in
            // EXTRA_OUTPUT.
            File shot = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            try (FileOutputStream out = new FileOutputStream(shot)) {
                out.write(jpeg());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // The gallery result is a content Uri, and the shadow content resolver is told to
            // return the JPEG bytes when it is opened.
            result.setData(Uri.parse("content://media/external/images/media/7"));
            shadowOf(app.getContentResolver()).registerInputStream(result.getData(), new ByteArrayInputStream(jpeg()));
        }
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, result);
        idle();
    }

    /** Records a clip through the question's video button: the camera writes it where it is asked to. */
    private void video(QuestionActivity q, int seconds) throws IOException {
        q.findViewById(R.id.add_video_button).performClick();
        Intent asked = shadowOf(q).getNextStartedActivityForResult().intent;
        // The clip file is created at the output path the app asked for, before the result is
        // handed back.
        String path = ((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        VideoTest.frame(VideoTest.clip(new File(path), seconds).getPath());
        shadowOf(q).receiveResult(asked, Activity.RESULT_OK, new Intent());
        idle();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap saved as a JPEG at quality 90; each call returns new bytes, so
        // every stream gets its own copy.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Answers the shown question (a list row by index, or typed text), then presses Next. */
    private static void next(Activity q, Object answer) {
        // Any other non-null type fails on the String cast.
        if (answer instanceof Integer) {
            click(q, R.id.list, (Integer) answer);
        } else if (answer != null) {
            ((EditText) q.findViewById(R.id.answerTextField)).setText((String) answer);
        }
        menu(q, R.id.menu_next);
    }

    /** Selects an options-menu item the way the window does: the panel menu is built, then the item chosen. */
    private static void menu(Activity screen, int id) {
        // A new panel is built on every call, so the items and their visibility match the screen's
        // current state; an id that is not on the menu gives a null item.
        RoboMenu panel = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, panel);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, panel.findItem(id));
        idle();
    }

    private static void click(Activity screen, int list, int row) {
        shadowOf((ListView) screen.findViewById(list)).performItemClick(row);
        // idle runs whatever the click posted, such as a started activity or a dialog, before the
        // caller checks it.
        idle();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Work still pending on the main thread runs first, so the activity start is queued;
        // reading it also removes it from the shadow's queue.
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Labels of the list rows drawn with the given status icon. */
    private static String rows(Activity screen, int icon) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is built from the adapter, including rows that are off screen, and its
            // icon is matched by the resource id it was made from.
            View row = list.getAdapter().getView(i, null, list);
            if (shadowOf(((ImageView) row.findViewById(R.id.iconImage)).getDrawable()).getCreatedFromResId() == icon) {
                // Labels are joined with single spaces; if no row matches, the result is empty.
                labels.append(labels.length() > 0 ? " " : "").append(((TextView) row.findViewById(R.id.label)).getText());
            }
        }
        return labels.toString();
    }

    private static String label(Activity screen) {
        return text(screen, R.id.label);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Map<Integer, Answers> answers() {
        Map<Integer, Answers> byQuestion = new HashMap<>();
        // Answers are keyed by question id; if two answers share an id, the later one replaces the
        // earlier.
        for (Answers a : AnswersDao.currentAnswersForInspection(inspectionId, false)) byQuestion.put(a.getQuestionId(), a);
        return byQuestion;
    }

    private File photoFile(Answers answer) {
        return new File(CdemoUtility.getFullInspectionPhotoPath(inspectionId, app), answer.getPhotoName());
    }
}
