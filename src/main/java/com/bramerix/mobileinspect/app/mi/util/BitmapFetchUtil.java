/*
 * Two batch downloads share fetch(). It reads a photo fully into memory, optionally writes the
 * full image, and always writes a thumbnail, in files chosen by CdemoUtility.retrievePhotoFile for
 * the given mode: 2 from the studio batch, 1 from the record batch. fetchImages runs on the
 * caller's thread and can be cut short through processID. fetchRecordAnswerImages starts its own
 * thread and reports progress by broadcast.
 */
package com.bramerix.mobileinspect.app.mi.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.PhotoPlaceHolder;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.ui.StudioFragmentDetails;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the photos of records found on the server and stores them where the app's screens
 * read them (CdemoUtility.retrievePhotoFile). A photo name is a URL, or a name resolved against
 * http://SERVER/photos/INSPECTION_ID/. Then the listener is called.
 */
public class BitmapFetchUtil {
    private static final String TAG = LogUtil.makeLogTag(BitmapFetchUtil.class);

    /** Id of the latest studio search; a fetch for an older one stops. */
    private static volatile int processID;

    public interface OnCachePhotoFetchCompleteListener {
        void onFetchCacheRecsComplete(Integer result);
    }

    public interface OnFetchCompleteListener {
        void onFetchComplete(Void result);
    }

    /**
     * A new id makes a fetchImages loop that started under the old id stop before its next photo.
     * The volatile field makes the change visible to the thread running that loop.
     */
    public static void setProcessID(int passed_processID) {
        processID = passed_processID;
    }

    /**
     * Front photos of studio records: the thumbnail "sm_NAME" goes to studio_photos/INSPECTION_ID.
     * The listener gets the count of photos stored.
     */
    public static void fetchImages(ArrayList<PhotoPlaceHolder> photos, Context context,
                                   OnCachePhotoFetchCompleteListener listener) {
        int startedFor = processID;
        int stored = 0;
        for (PhotoPlaceHolder photo : photos) {
            // A stale run returns without calling the listener. Example: a run starts at id 4,
            // setProcessID(5) arrives after two photos, the third check sees 5, and the run ends.
            if (startedFor != processID) {
                return;
            }
            // With keepLarge false only the thumbnail is kept. A failed photo is not counted, but
            // the loop goes on.
            if (fetch(photo.getPhotoName(), photo.getInspectionID(), context, 2, false)) {
                stored++;
            }
        }
        listener.onFetchCacheRecsComplete(stored);
    }

    /**
     * Photos of retrieved answers: "NAME" and its thumbnail "sm_NAME" go to photos/INSPECTION_ID.
     * Runs on its own thread, as the service shows the progress bar after starting it: each photo
     * (status 1) and the end (status 2) go to the studio details' retrieval progress receiver.
     */
    public static void fetchRecordAnswerImages(final ArrayList answers, final Context context,
                                               final OnFetchCompleteListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int position = 0;
                for (Object o : answers) {
                    // The list is raw, so every element must be an Answers. Otherwise the cast
                    // throws and ends the thread with no final broadcast and no listener call.
                    Answers answer = (Answers) o;
                    fetch(answer.getPhotoName(), answer.getInspectionId(), context, 1, true);
                    // The position counts photos tried, stored or not. Example: three answers give
                    // status 1 at positions 1, 2 and 3, then status 2 with count 3 and position 3.
                    progress(context, 1, answers.size(), ++position);
                }
                progress(context, 2, answers.size(), position);
                // Called on this background thread, not on the UI thread, so any UI work must be
                // posted by the listener.
                listener.onFetchComplete(null);
            }
        }).start();
    }

    private static void progress(Context context, int status, int count, int position) {
        // A global broadcast, not a local one, so only receivers registered through a Context get
        // it.
        context.sendBroadcast(new Intent(StudioFragmentDetails.ACTION_PROGRESS_INDICATOR_CHANGED)
                .putExtra("status", status).putExtra("count", count).putExtra("current_position", position));
    }

    private static boolean fetch(String photoName, String inspectionId, Context context, int cacheOrRecord,
                                 boolean keepLarge) {
        try {
            // A bare name such as a.jpg for inspection 42 resolves to /photos/42/a.jpg on the
            // server, while a full URL replaces the base entirely.
            URL url = new URL(new URL("http://" + Mi.Current.Server() + "/photos/" + inspectionId + "/"), photoName);
            InputStream in = url.openStream();
            byte[] bytes;
            try {
                bytes = IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
            String name = CdemoUtility.retrieveConcatinatedPhotoNameFromURL(photoName);
            File large = CdemoUtility.retrievePhotoFile(name, inspectionId, context, cacheOrRecord);
            // Creates the large file's folder even when only the thumbnail will be written.
            large.getParentFile().mkdirs();
            if (keepLarge) {
                FileUtils.writeByteArrayToFile(large, bytes);
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            File thumb = CdemoUtility.retrievePhotoFile("sm_" + name, inspectionId, context, cacheOrRecord);
            // Any old thumbnail is removed first, so the file ends up holding only the new image.
            thumb.delete();
            CdemoUtility.writeBitmapToPaht(thumb.getPath(), CdemoUtility.createThumbnailFromLargeImage(bitmap, 100), 100);
            return true;
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "Could not fetch photo " + photoName + ": " + e);
            return false;
        }
    }
}
