/*
 * Exercises the inspection record's video features end to end under Robolectric, using real MP4
 * files. Each test starts from a record, its value fields and two video-point answers created in
 * recordWithClips. Clips are written with mp4parser at the paths the app reads, so expected
 * durations can be checked by adding seconds. Picking clips and rolls is simulated by replying to
 * the activities started for a result, and the MediaStore provider resolves content URIs to cache
 * files. StitchVideoActivity is built and idled by hand before its result is relayed, uploads go
 * through a local fake of Google's sign-in and upload endpoints, and a static credential is
 * cleared after each test.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspect.app.mi.ytd.OAuth2TokenGrantActivity;
import com.bramerix.mobileinspect.app.mi.ytd.oauth2.OAuth2CodeFlow;
import com.bramerix.mobileinspector.R;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SoundMediaHeaderBox;
import com.coremedia.iso.boxes.VideoMediaHeaderBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import google.GoogleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The record's video: gallery, stitching with mp4parser, the dub screen, and the upload. */
@Config(shadows = GoogleServer.Route.class, instrumentedPackages = "com.google.api.client.http.javanet")
public class VideoTest extends AppTest {

    /**
     * Inspection id shared by the record, its answers and the extras every screen is opened with.
     */
    static final String ID = "MI1000";

    @Before
    public void recordWithClips() throws IOException {
        signIn("tryout", "welcome1");
        // AsyncTasks then run on the calling thread as soon as they are executed, so thumbnails
        // and stitching finish before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Record record = new Record();
        record.setInspectionId(ID);
        record.setUserName("tryout");
        record.setInspectionDate(new Date());
        record.status = 4;
        Database.create(record);
        String[] values = {"S-0900", "2012", "BMW", "3 Series"};
        // Record value fields 2 to 5 take values[0] to values[3]. The upload test expects the
        // video title to begin with the values of fields 3 to 5 joined by spaces.
        for (int field = 2; field <= 5; field++) Database.create(RecordDao.createRecordValue(field, record, values[field - 2]));
        // The app's folder in external storage, as the device keeps it.
        new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName()).mkdirs();
        // Thumbnails are made of a copy of the clip.
        frame(CdemoUtility.getTempFile(app).getAbsolutePath());
        // The two video points become the middle rows of the gallery, in this order, between the
        // pre-roll and post-roll rows.
        String[] points = {"Walk around", "Engine running"};
        for (int i = 0; i < points.length; i++) {
            Answers answer = new Answers();
            answer.setInspectionId(ID);
            // Question ids are 201 and 202, both at the top level.
            answer.setQuestionId(201 + i);
            answer.setParentQuestionId(0);
            answer.setQuestionFullText(points[i]);
            answer.setVideoPoint(1);
            // These are the clip file names the tests later write to through getOutputVideoFile.
            answer.setVideoName("vid_" + i + ".mp4");
            Database.create(answer);
        }
    }

    @Test
    public void galleryListsPointsAndStitchJoinsChosenRollsAndClips() throws Exception {
        Intent open = new Intent(app, VideoGalleryActivity.class).putExtra("saved_info_last_inspection_id", ID);
        Activity gallery = Robolectric.buildActivity(VideoGalleryActivity.class, open).setup().get();
        // The first point's clip lasts two seconds and the second's three; the stitch durations
        // below add these up.
        clip(VideoUtility.getOutputVideoFile(ID, "vid_0.mp4", gallery), 2);
        clip(VideoUtility.getOutputVideoFile(ID, "vid_1.mp4", gallery), 3);
        ListView list = gallery.findViewById(android.R.id.list);
        // The pre-roll row, the points, the post-roll row.
        assertEquals(4, list.getAdapter().getCount());
        // Row 2 is the second point, because row 0 is the pre-roll.
        assertEquals("Engine running", text(list, 2));

        // The first point's clip is replaced by a one-second clip picked from the device's gallery.
        shadowOf(list).performItemClick(1);
        // Tapping a point row asks for a video from outside the app with ACTION_GET_CONTENT.
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = clip(new File(app.getCacheDir(), "picked.mp4"), 1);
        // The reply carries a file URI pointing to the one-second clip.
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String replaced = AnswersDao.existingVideoPointsByInspectionId(ID).get(0).getVideoName();
        // The answer now names a new file whose size equals the picked clip, so the clip was
        // copied in; a thumbnail file with the _tn suffix was also made beside it.
        assertTrue(VideoUtility.getOutputVideoFile(ID, replaced, gallery).length() == picked.length());
        assertTrue(VideoUtility.getOutputVideoFile(ID, replaced + "_tn", gallery).exists());

        // A two-second pre-roll and a three-second post-roll are chosen: the stitched video is pre-roll, points, post-roll.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // With MediaStore registered under the media authority, the content URIs that roll sends
        // resolve to cache files. Row 0 gets a two-second roll and row 3 a three-second one.
        roll(gallery, list, 0, 2);
        roll(gallery, list, 3, 3);
        // Pre-roll 2000 ms, the replaced first point 1000 ms, the second point 3000 ms and the
        // post-roll 3000 ms make 9000 ms, shown as 9 seconds on the stitched row.
        assertEquals(2000 + 1000 + 3000 + 3000, stitch(gallery));
        ListView stitchedRow = gallery.findViewById(R.id.stitched_video);
        assertEquals("Play time:  9 sec", text(stitchedRow, 0));
    }

    @Test
    public void dubScreenShowsRollsPointsAndStitchedVideo() throws Exception {
        Intent open = new Intent(app, VideoGalleryActivity.class).putExtra("saved_info_last_inspection_id", ID);
        // Nothing in the app hosts DubAudioFragment; it is put in the gallery activity, whose layout and extras it reads.
        ActivityController<VideoGalleryActivity> screen = Robolectric.buildActivity(VideoGalleryActivity.class, open).create();
        // The transaction is committed between create and start, so the fragment is added as the
        // activity starts.
        screen.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DubAudioFragment()).commit();
        Activity dub = screen.start().postCreate(null).resume().visible().get();
        clip(VideoUtility.getOutputVideoFile(ID, "vid_0.mp4", dub), 2);
        clip(VideoUtility.getOutputVideoFile(ID, "vid_1.mp4", dub), 3);
        ListView list = dub.findViewById(android.R.id.list);
        // The fragment lists the same four rows as the gallery: pre-roll, two points, post-roll.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Walk around", text(list, 1));

        // The first and last rows take the pre-roll and post-roll, picked from the device's media store.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        for (int row : new int[]{0, 3}) {
            // Rows 0 and 3 each get a one-second roll.
            roll(dub, list, row, 1);
            // A fresh row view built by the adapter carries the thumbnail made from the picked
            // roll.
            ImageView thumbnail = list.getAdapter().getView(row, null, list).findViewById(R.id.video_thumbnail);
            assertEquals(174, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
        }
        // The post-roll is kept in the default shared preferences as the cache file path that the
        // MediaStore data column gave for the content URI, not as the URI itself.
        assertEquals(new File(app.getCacheDir(), "roll3.mp4").getPath(),
                PreferenceManager.getDefaultSharedPreferences(app).getString(DubAudioFragment.POST_ROLL, null));

        assertTrue(shadowOf(dub).clickMenuItem(R.id.stitch));
        Intent stitch = shadowOf(dub).getNextStartedActivityForResult().intent;
        // The stitch request carries the pre-roll path, resolved the same way.
        assertEquals(new File(app.getCacheDir(), "roll0.mp4").getPath(), stitch.getStringExtra(DubAudioFragment.PRE_ROLL));
        Robolectric.buildActivity(StitchVideoActivity.class, stitch).setup();
        // Idling lets the stitch work finish before its result is relayed.
        idle();
        shadowOf(dub).receiveResult(stitch, Activity.RESULT_OK, null);
        ListView stitchedRow = dub.findViewById(R.id.stitched_video);
        // 1 s pre-roll + 2 s and 3 s points + 1 s post-roll = 7 s.
        assertEquals("Play time:  7 sec", text(stitchedRow, 0));
        shadowOf(stitchedRow).performItemClick(0);
        // Tapping the stitched row opens the video with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(dub).getNextStartedActivity().getAction());
    }

    @Test
    public void uploadSendsStitchedVideoAndItsUrlToTheServer() throws Exception {
        // Local fake of Google's endpoints; it is stopped in finally so that a failed assertion
        // does not leave it running.
        GoogleServer google = GoogleServer.start();
        try {
            Intent open = new Intent(app, RecordDetailsActivity.class).putExtra("saved_info_last_inspection_id", ID);
            Activity details = Robolectric.buildActivity(RecordDetailsActivity.class, open).setup().get();
            clip(VideoUtility.getOutputVideoFile(ID, "vid_0.mp4", details), 2);
            clip(VideoUtility.getOutputVideoFile(ID, "vid_1.mp4", details), 3);
            // Upload first stitches, by starting StitchVideoActivity for a result.
            details.findViewById(R.id.action_upload_video_button).performClick();
            Intent stitch = shadowOf(details).getNextStartedActivityForResult().intent;
            Robolectric.buildActivity(StitchVideoActivity.class, stitch).setup();
            idle();
            shadowOf(details).receiveResult(stitch, Activity.RESULT_OK, null);

            // After a successful stitch, the details screen starts the uploader.
            Intent upload = shadowOf(details).getNextStartedActivity();
            Activity uploader = Robolectric.buildActivity(UploadVideoActivity.class, upload).setup().get();
            // Not yet signed in with Google: the grant screen shows Google's page in a web view.
            Intent grant = shadowOf(uploader).getNextStartedActivityForResult().intent;
            Activity granter = Robolectric.buildActivity(OAuth2TokenGrantActivity.class, grant).setup().get();
            WebView page = (WebView) ((ViewGroup) granter.findViewById(android.R.id.content)).getChildAt(0);
            // The user signs in and consents; the page redirects to localhost with a code.
            HttpURLConnection consent = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()
                    .replace("https://accounts.google.com", "http://localhost:" + google.port())).openConnection();
            // Redirects are not followed, so the Location header holding the code can be read and
            // handed to the web view client instead.
            consent.setInstanceFollowRedirects(false);
            String redirect = consent.getHeaderField("Location");
            // The grant screen's client takes the code from the redirect URL, which finishes the
            // grant activity.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
            idle();
            assertTrue(granter.isFinishing());
            // The grant's result code is forwarded as the system would forward it, which lets the
            // upload go on.
            shadowOf(uploader).receiveResult(grant, shadowOf(granter).getResultCode(), null);
            idle();

            assertEquals("Video upload completed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            String url = RecordDao.findByInspectionId(ID).getYoutubeUrl();
            // The stored link ends in v= followed by the video id, so the text after those two
            // characters is the id.
            String videoId = url.substring(url.indexOf("v=") + 2);
            // The fake server received exactly as many bytes as the stitched file holds.
            assertEquals(VideoUtility.getStitchedVideoFile(ID, uploader).length(), google.content(videoId).length);
            assertTrue(google.video(videoId).getAsJsonObject("snippet").get("title").getAsString().startsWith("2012 BMW 3 Series"));
            // The app's own fake server now lists the record with its link, so the link was sent
            // back after the upload.
            URL search = new URL("http://localhost:" + server.port() + "/mobilerequest.do?method=getMiStuff&operator_id=tryout&statusId=1");
            assertTrue(new String(search.openStream().readAllBytes(), "UTF-8").contains(url));
        } finally {
            google.stop();
        }
    }

    @Test
    public void stitchAndSignInFailuresAreShown() throws Exception {
        // The points' clips were never saved and no roll was chosen: stitching fails, says so and closes.
        Intent open = new Intent(app, RecordDetailsActivity.class).putExtra("saved_info_last_inspection_id", ID);
        Activity details = Robolectric.buildActivity(RecordDetailsActivity.class, open).setup().get();
        // No clip() call is made in this test, so the point files are absent.
        details.findViewById(R.id.action_upload_video_button).performClick();
        Intent stitch = shadowOf(details).getNextStartedActivityForResult().intent;
        Activity stitcher = Robolectric.buildActivity(StitchVideoActivity.class, stitch).setup().get();
        idle();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        // The failure dialog shows the app's video_fail string.
        assertEquals(app.getString(R.string.video_fail), shadowOf(failed).getMessage());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing the positive button finishes the stitcher with RESULT_CANCELED and leaves no
        // stitched file.
        assertTrue(stitcher.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stitcher).getResultCode());
        assertFalse(VideoUtility.getStitchedVideoFile(ID, details).exists());

        // The user declines Google's consent: the page redirects with an error and the upload reports it.
        Intent upload = new Intent(app, UploadVideoActivity.class).putExtra("saved_info_last_inspection_id", ID);
        Activity uploader = Robolectric.buildActivity(UploadVideoActivity.class, upload).setup().get();
        Intent grant = shadowOf(uploader).getNextStartedActivityForResult().intent;
        Activity granter = Robolectric.buildActivity(OAuth2TokenGrantActivity.class, grant).setup().get();
        WebView page = (WebView) ((ViewGroup) granter.findViewById(android.R.id.content)).getChildAt(0);
        // An error parameter in place of a code makes the grant screen finish without a token.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/?error=access_denied");
        assertTrue(granter.isFinishing());
        shadowOf(uploader).receiveResult(grant, shadowOf(granter).getResultCode(), null);
        assertEquals("Fail to authenticate with YouTube. Please try again later", ShadowToast.getTextOfLatestToast());
    }

    /** A new process holds no Google credential: the sign-in flow keeps it in a static store. */
    @After
    public void forgetGoogleCredential() throws Exception {
        Field flow = OAuth2CodeFlow.class.getDeclaredField("flow");
        flow.setAccessible(true);
        // The field is static, so set takes a null receiver; setAccessible lets the write go
        // through whatever the field's visibility is.
        flow.set(null, null);
    }

    /** The device's media store: a video's data column is its file in the app's cache folder. */
    public static class MediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The cursor has the requested columns, but each row holds a single value, the file
            // path, so it fits a query for one column.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return "video/mp4"; }
        /**
         * Writes are ignored: insert returns null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    static String text(ListView list, int position) {
        // getView with no view to reuse builds a new row from the adapter's current data, so the
        // result reflects changes made since the list was drawn.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.video_description)).getText().toString();
    }

    /** Picks a clip of the given seconds from the device's media store for the pre-roll or post-roll row. */
    static void roll(Activity screen, ListView list, int row, int seconds) throws IOException {
        shadowOf(list).performItemClick(row);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The file is named roll plus the row, for example roll0.mp4 for the pre-roll; tests later
        // read that path back through the preferences and the stitch extras.
        File roll = clip(new File(screen.getCacheDir(), "roll" + row + ".mp4"), seconds);
        // The content URI's last segment is the file name, so MediaStore resolves it to the file
        // just written.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/" + roll.getName())));
    }

    /** Stitches from the screen's menu; the stitched video track's duration in ms. */
    static long stitch(Activity screen) throws IOException {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stitch));
        Intent stitch = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity stitcher = Robolectric.buildActivity(StitchVideoActivity.class, stitch).setup().get();
        // The stitch runs when the looper is idled, and the stitcher must finish on its own before
        // the result is relayed.
        idle();
        assertTrue(stitcher.isFinishing());
        shadowOf(screen).receiveResult(stitch, Activity.RESULT_OK, null);
        // The stitched file is found from the inspection id the stitch request carried.
        File stitched = VideoUtility.getStitchedVideoFile(stitch.getStringExtra("saved_info_last_inspection_id"), screen);
        // The first track of the parsed file supplies the duration.
        return MovieCreator.build(stitched.getAbsolutePath()).getTracks().get(0).getDuration();
    }

    /** The media framework is shadowed: it reads a one-second 16x16 frame from the file at the path. */
    static void frame(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "16");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame is registered at 500000 microseconds, half a second into the one-second clip.
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
    }

    /** A clip of the given seconds with one video and one sound track, written by isoparser's builder. */
    static File clip(File file, int seconds) throws IOException {
        // The sample entries declare a 16x16 avc1 video track and a mono, 16-bit, 8000 Hz mp4a
        // sound track; the size matches the frame that frame() registers.
        VisualSampleEntry video = new VisualSampleEntry("avc1");
        video.setWidth(16);
        video.setHeight(16);
        AudioSampleEntry sound = new AudioSampleEntry("mp4a");
        sound.setChannelCount(1);
        sound.setSampleSize(16);
        sound.setSampleRate(8000);
        Movie movie = new Movie();
        // Both tracks get the same number of one-second samples, so the clip lasts exactly the
        // given whole seconds.
        movie.addTrack(track("vide", video, new VideoMediaHeaderBox(), seconds));
        movie.addTrack(track("soun", sound, new SoundMediaHeaderBox(), seconds));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The container is written through the stream's channel, and try-with-resources closes
            // the file even if building fails.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    /** One one-byte sample a second. */
    static AbstractTrack track(String handler, SampleEntry entry, Box header, int seconds) {
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(entry);
        TrackMetaData meta = new TrackMetaData();
        // A timescale of 1000 with a duration of 1000 per sample makes each sample one second;
        // three samples give 3000 units, that is 3 s.
        meta.setTimescale(1000);
        List<Sample> samples = new ArrayList<>();
        // Each sample is one byte holding its index.
        for (int i = 0; i < seconds; i++) samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{(byte) i})));
        long[] durations = new long[seconds];
        Arrays.fill(durations, 1000);
        return new AbstractTrack() {
            public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
            public long[] getSampleDurations() { return durations; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return handler; }
            public List<Sample> getSamples() { return samples; }
            public Box getMediaHeaderBox() { return header; }
        };
    }
}
