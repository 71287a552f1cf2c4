/*
 * Uploads the stitched video for one inspection to YouTube, then reports the new video id and URL
 * to the cdemo server. onActivityCreated reads the inspection id from the hosting activity's
 * intent and starts the flow. If there is no OAuth2 credential with an access token, the flow
 * first opens the token grant screen and picks up again in onActivityResult.
 * SubmitVideoToYouTubeTask runs a resumable upload with a percentage bar, saves the URL on the
 * vehicle Record and, on success, chains into SubmitYoutubeVideoIdToServerTask, which posts an XML
 * fragment and reads a plist reply. Both tasks read the shared inspectionId field, and both end
 * with a status alert whose OK button finishes the activity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.NetworkUtility;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;
import com.bramerix.mobileinspect.app.mi.util.plist2.exceptions.PlistParsingException;
import com.bramerix.mobileinspect.app.mi.ytd.OAuth2TokenGrantActivity;
import com.bramerix.mobileinspect.app.mi.ytd.YouTubeService;
import com.bramerix.mobileinspect.app.mi.ytd.oauth2.OAuth2CodeFlow;
import com.bramerix.mobileinspector.R;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.message.BasicHttpResponse;

/**
 * Fragment to handle upload inspection video to YouTube and updating cdemo
 * server with the video youtube id.
 */
public class UploadVideoFragment extends BaseFragment {
    private static final String TAG = UploadVideoFragment.class.getSimpleName();
    /**
     * Only this HTTP status lets submitRequest parse the server body; any other code makes it
     * return false without reading the reply.
     */
    public static final int SUCCESS_STATUS = 200;
    /**
     * Request code that pairs the startActivityForResult sign-in call with its handling in
     * onActivityResult.
     */
    private static final int ACTION_REQUEST_OAUTH2_TOKEN = 1;

    /**
     * XML tag names used to build cdemo server requests; buildUploadYoutubeVideoUrlXml wraps
     * values in some of these names through CdemoUtility.createXmlTag.
     */
    public final static String DEVICE_ID_TAG = "deviceid";
    public final static String DATAFEED_ID_TAG = "dfid";
    public final static String OPERATOR_TAG = "operatorId";
    public final static String DEALER_ID_TAG = "dealer_id";
    public final static String INSPECTION_TYPE_ID_TAG = "itypeId";
    public final static String INSPECTION_ID_TAG = "inspectionId";
    public final static String VIN_TAG = "vin";
    public final static String MAKE_TAG = "make";
    public final static String MODEL_TAG = "model";
    public final static String YEAR_TAG = "year";
    public final static String ENGINE_TAG = "engine";
    public final static String EXT_COLOR_TAG = "extColor";
    public final static String INT_COLOR_TAG = "intColor";
    public final static String DRIVE_TRAIN_TAG = "driveTrain";
    public final static String STYLE_ID_TAG = "styleId";
    public final static String BODY_ID_TAG = "bodyId";
    public final static String BODY_NAME_TAG = "bodyName";
    public final static String STYLE_NAME_TAG = "styleName";
    public final static String TRANSMISSION_TAG = "transmission";
    public final static String STOCKNUMBER_TAG = "stockNumber";
    public final static String DEALER_NAME_TAG = "dealerName";
    public final static String LATITUDE_TAG = "latitude";
    public final static String LONGITUDE_TAG = "longitude";
    public final static String INSPECTION_TYPE_TAG = "itypeId";
    public final static String INSPECTION_TAG = "inspection";
    public final static String AGENT_TAG = "agent";
    public final static String VIDEO_ID_TAG = "videoId";
    public final static String YOUTUBE_URL_TAG = "youtubeUrl";
    /**
     * Value sent under OPCODE_TAG in the video id update request.
     */
    public final static String YOUTUBE_URL_OP = "youtubeUrl_op";
    public static final String VEHICLE_TAG = "vehicle";
    public static final String XML_PARAMETER = "XML";
    public static final String LOCAL_TAG = "local";
    public static final String NO_DECODE_TAG = "noDecode";
    public static final String CONTINUE_INSPECTION = "continueInspection";
    public static final String OPCODE_TAG = "opcode";


    /**
     * Set once from the intent extra before any task starts, then read by both tasks, including
     * from their background threads.
     */
    private String inspectionId;


    /**
     * Set to true only by the upload dialog's Cancel button, and reset at the start of every
     * upload attempt.
     */
    boolean cancelled = false;
    /**
     * Kept so the upload dialog's Cancel button can cancel the task that is currently running.
     */
    SubmitVideoToYouTubeTask submitTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must supply the inspection id under this extra key, and the upload
        // starts as soon as the activity is created.
        inspectionId = getActivity().getIntent().getExtras().getString(
                "saved_info_last_inspection_id");

        uploadVideoToYouTube();
    }

    /**
     * Picks between signing in and uploading. A null credential, or one without an access token,
     * sends the user to OAuth2TokenGrantActivity, whose result arrives in onActivityResult;
     * otherwise the upload task starts at once.
     */
    private void uploadVideoToYouTube() {
        cancelled = false;
        Credential credential = OAuth2CodeFlow.getCredential();

        // user not yet signed in. Sign in first.
        if (credential == null || credential.getAccessToken() == null) {
            Intent intent = new Intent(getActivity(),
                    OAuth2TokenGrantActivity.class);
            startActivityForResult(intent, ACTION_REQUEST_OAUTH2_TOKEN);
        } else {
            submitTask = new SubmitVideoToYouTubeTask(getActivity(),
                    credential);
            submitTask.execute();
        }

    }

    /**
     * After a successful grant the credential is read again from OAuth2CodeFlow and the upload
     * starts; if it is still null, nothing happens and no message is shown. A non-OK result code,
     * or any other request code, shows the failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_REQUEST_OAUTH2_TOKEN) {
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = OAuth2CodeFlow.getCredential();
                if (credential != null) {
                    submitTask = new SubmitVideoToYouTubeTask(getActivity(),
                            credential);
                    submitTask.execute();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        "Fail to authenticate with YouTube. Please try again later",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(),
                    "Fail to authenticate with YouTube. Please try again later",
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handle submitting inspection video to YouTube. This is an AsyncTask wrapper
     * for YouTubeService class.
     *
     */
    private class SubmitVideoToYouTubeTask extends
            AsyncTask<Void, Integer, Video> {
        /**
         * Horizontal 0–100 dialog, shown from construction until detach sets it to null.
         */
        private ProgressDialog progress;
        /**
         * Used for the file lookup, the YouTube service and the alert; detach sets it to null, so
         * any alert must be built before detach runs.
         */
        private Activity activity;
        private Credential credential;

        /**
         * Runs on the UI thread and shows the dialog before execute is called, so the bar is
         * already visible when background work begins.
         */
        SubmitVideoToYouTubeTask(Activity activity, Credential credential) {
            attach(activity);
            this.credential = credential;
            progress = new ProgressDialog(activity);
            progress.setMessage("uploading to YouTube ...");
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            // Cancel goes through the fragment's submitTask field, so it relies on that field
            // pointing at this task. It also finishes the activity right away, without waiting for
            // the upload to stop.
            progress.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelled = true;
                            UploadVideoFragment.this.submitTask.cancel(true);
                            UploadVideoFragment.this.getActivity().finish();
                        }
                    });
            // The listener in submitVideo publishes values on this 0–100 scale.
            progress.setMax(100);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                }
            });
            progress.show();
        }

        YouTube.Videos.Insert videoInsert;

        /**
         * Returns null if cancelled before starting; otherwise it blocks in submitVideo, where
         * null means the upload failed.
         */
        @Override
        protected Video doInBackground(Void... params) {
            if (this.isCancelled()) {
                return null;
            }
            Video result = submitVideo();
            return result;
        }

        @Override
        public void onProgressUpdate(Integer... args) {
            // Only the first published value is applied to the bar.
            progress.setProgress(args[0]);
        }

        /**
         * Finds the stitched file for the inspection, builds the insert command with the vehicle
         * record, switches to resumable upload, attaches the progress listener, refreshes the
         * token and then executes synchronously. A GoogleJsonResponseException,
         * FileNotFoundException or other IOException all end in a null return, which onPostExecute
         * reports as a failure.
         */
        private Video submitVideo() {
            try {
                File stitchedVideo = VideoUtility.getStitchedVideoFile(
                        inspectionId, activity);

                YouTubeService service = new YouTubeService(credential, activity);

                Record vehicle = RecordDao.getByInspectionId(inspectionId);
                videoInsert = service.buildUploadVideoCommand(stitchedVideo,
                        vehicle, activity);

                // Set the upload type and add an event listener.
                MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

                // Use the resumable media upload protocol rather than
                // uploading the entire media content in a single request.
                uploader.setDirectUploadEnabled(false);
                MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
                    public void progressChanged(MediaHttpUploader uploader)
                            throws IOException {
                        // The two initiation states publish 1 and 2, so the bar moves before any
                        // bytes are sent. During media transfer the 0.0–1.0 fraction becomes a
                        // percentage, so 0.375 gives 37. Other states, such as completion, publish
                        // nothing.
                        switch (uploader.getUploadState()) {
                            case INITIATION_STARTED:
                                publishProgress(1);
                                break;
                            case INITIATION_COMPLETE:
                                publishProgress(2);
                                break;
                            case MEDIA_IN_PROGRESS:
                                int percentage = (int) (uploader.getProgress() * 100);
                                publishProgress(percentage);
                                break;
                        }
                    }
                };
                uploader.setProgressListener(progressListener);

                // The token is refreshed just before execute, and the fresh access token is set on
                // the request explicitly.
                credential.refreshToken();
                videoInsert.setOauthToken(credential.getAccessToken());

                return videoInsert.execute();
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Video result) {
            // On success the URL is the youtube_url string plus the id. It is saved on the record,
            // and then the server task is started. The server task is built while activity is
            // still set, which is why detach (dismissing the bar and clearing activity) must come
            // after it.
            if (result != null) {
                String id = result.getId();
                String youtubeUrl = getActivity().getString(R.string.youtube_url)
                        + id;
                Record vehicle = RecordDao.getByInspectionId(inspectionId);
                if (vehicle != null) {
                    vehicle.setYoutubeUrl(youtubeUrl);
                    Database.update(vehicle);
                }

                // Video online. Now update the cdemo server with the youtube
                // video id.
                SubmitYoutubeVideoIdToServerTask task = new SubmitYoutubeVideoIdToServerTask(
                        activity, id);
                task.execute();

                detach();
            } else {
                String err = "Fail to upload to YouTube. Please try again later";
                AlertDialog alert = alertDialog(err);
                alert.show();
            }
        }

        /**
         * Dismisses the dialog and drops the activity reference once cancel takes effect.
         */
        @Override
        protected void onCancelled(Video v) {
            detach();
        }

        public void attach(Activity activity) {
            this.activity = activity;
        }

        /**
         * Must run at most once per task, because progress is null afterwards.
         */
        public void detach() {
            progress.dismiss();
            progress = null;
            activity = null;
        }


        /**
         * Builds the alert with the stored activity, so it must be called before detach. OK
         * dismisses the alert, detaches the task and finishes the hosting activity.
         */
        private AlertDialog alertDialog(String alertText) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog alert = builder
                    .setMessage(alertText)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                    detach();
                                    getActivity().finish();
                                }
                            }).setTitle("Status").create();
            return alert;
        }
    }

    /**
     * Handle updating cdemo server with the inspection video youtube id.
     *
     */
    private class SubmitYoutubeVideoIdToServerTask extends
            AsyncTask<Void, Void, Boolean> {

        /**
         * Indeterminate spinner that stays up until the alert's OK button calls detach, or the
         * task is cancelled.
         */
        private ProgressDialog progress;
        private Activity activity;
        private String videoId;
        /**
         * Text for the failure alert. submitRequest fills it from the server's message field or
         * from the kind of exception caught.
         */
        private String error;

        /**
         * Shows the spinner on the UI thread. The dialog keeps its default cancelability, so
         * cancelling it cancels this task.
         */
        SubmitYoutubeVideoIdToServerTask(Activity a, String videoId) {
            this.attach(a);
            this.videoId = videoId;
            progress = new ProgressDialog(a);
            progress.setIndeterminate(true);
            progress.setMessage("Updating cdemo server ...");
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                }
            });
            progress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String xmlString = this.buildUploadYoutubeVideoUrlXml();
            // The XML is always built, but the && short-circuit skips the request if the task was
            // cancelled.
            return !isCancelled() && submitRequest(xmlString);
        }

        /**
         * Joins the tags in a fixed order (opcode, agent, operator, inspection id, URL, video id)
         * with no enclosing root element. The operator is the signed-in user's username, and the
         * URL is built the same way as in the upload task.
         */
        private String buildUploadYoutubeVideoUrlXml() {
            String opTag = CdemoUtility.createXmlTag(OPERATOR_TAG, AppUserDao
                    .getSignedInUser().username);
            String opcode = CdemoUtility.createXmlTag(OPCODE_TAG, YOUTUBE_URL_OP);
            String inspectionTag = CdemoUtility.createXmlTag(INSPECTION_ID_TAG,
                    inspectionId);
            String videoIdTag = CdemoUtility.createXmlTag(VIDEO_ID_TAG, videoId);

            String youtubeUrl = getActivity().getString(R.string.youtube_url)
                    + videoId;
            String youtubeUrlTag = CdemoUtility.createXmlTag(YOUTUBE_URL_TAG,
                    youtubeUrl);
            String agent = CdemoUtility.createXmlTag(AGENT_TAG,
                    getActivity().getString(R.string.android_agent));

            String xmlString = opcode + agent + opTag + inspectionTag
                    + youtubeUrlTag + videoIdTag;
            return xmlString;
        }

        /**
         * Sends the XML under the XML parameter. Any non-200 status gives false. A 200 with a null
         * body is raised as IOException, so it lands in the connection error branch. Otherwise the
         * plist root element success decides the result, and on false the message element becomes
         * the error text.
         */
        private boolean submitRequest(String xmlString) {
            boolean result = false;
            NetworkUtility mi = new NetworkUtility(activity);
            try {
                BasicHttpResponse response = (BasicHttpResponse) mi.requestData(
                        XML_PARAMETER, xmlString);
                if (response.getStatusLine().getStatusCode() != SUCCESS_STATUS) {
                    result = false;
                } else {
                    InputStream input = NetworkUtility.getResponseBody(response);
                    if (input == null) {
                        throw new IOException();
                    }
                    CdemoPlistParser parser = new CdemoPlistParser(input);
                    result = parser.getBooleanRootElement("success");
                    if (result == false) {
                        error = parser.getStringRootElement("message");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
                error = "Cannot connect to cdemo server";
            } catch (PlistParsingException e) {
                e.printStackTrace();
                result = false;
                error = "Parsing error";
            }
            return result;
        }

        /**
         * On success the URL is written to the record again and a completion alert is shown; the
         * alert appears only when the record exists. On failure the error text from submitRequest
         * is shown.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Record vehicle = RecordDao.getByInspectionId(inspectionId);
                if (vehicle != null) {
                    String youtubeUrl = getActivity().getString(
                            R.string.youtube_url)
                            + videoId;
                    vehicle.setYoutubeUrl(youtubeUrl);
                    Database.update(vehicle);

                    AlertDialog alert = alertDialog("Video upload completed");
                    alert.show();
                }
            } else {
                AlertDialog alert = alertDialog(error);
                alert.show();
            }
        }

        /**
         * Cancellation only dismisses the spinner; no alert is shown and the activity is not
         * finished.
         */
        @Override
        protected void onCancelled(Boolean result) {
            detach();
        }

        public void attach(Activity activity) {
            this.activity = activity;
        }

        public void detach() {
            progress.dismiss();
            progress = null;
            activity = null;
        }


        /**
         * Same contract as the upload task's alert: build it before detach; OK detaches and
         * finishes the activity.
         */
        private AlertDialog alertDialog(String alertText) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog alert = builder
                    .setMessage(alertText)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                    detach();
                                    getActivity().finish();
                                }
                            }).setTitle("Status").create();
            return alert;
        }
    }

    View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        }
    };

}
