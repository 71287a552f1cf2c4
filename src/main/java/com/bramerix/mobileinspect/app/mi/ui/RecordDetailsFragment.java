/*
 * Shows one inspection record's summary, photo and video controls, and the actions that fit its
 * status, and runs the upload of the record to the server. onActivityCreated finds the inspection
 * id and record, either from the launching intent or from the shared Mi.Current holder, and fills
 * the summary table once. onResume redraws the media buttons and the action area each time the
 * screen returns. Submission is a chain of steps. An SSO token renewal runs first when needed and
 * reports back through onReceiveResult. SubmitAnswersTask then posts the answers as JSON,
 * SubmitPhotosTask uploads each unsent photo, and AckServerUploadDoneTask reports completion. Each
 * step writes the new status to RecordDao and to the shared vehicle field, then calls ensureAction
 * to redraw the buttons.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.data.model.json.AnswerForSubmit;
import com.bramerix.mobileinspect.app.mi.data.model.plist.InspectionDataSource;
import com.bramerix.mobileinspect.app.mi.data.model.plist.Stage;
import com.bramerix.mobileinspect.app.mi.database.dao.AnswersDao;
import com.bramerix.mobileinspect.app.mi.database.dao.AppUserDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordValueDao;
import com.bramerix.mobileinspect.app.mi.database.model.Answers;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.database.model.PhotoPoint;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.database.model.VideoPoint;
import com.bramerix.mobileinspect.app.mi.service.SSO_Token_Exchange_Service;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspect.app.mi.util.NetworkUtility;
import com.bramerix.mobileinspect.app.mi.util.OAuth2Util;
import com.bramerix.mobileinspect.app.mi.util.VideoUtility;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;
import com.bramerix.mobileinspect.app.mi.util.plist2.exceptions.PlistParsingException;
import com.bramerix.mobileinspector.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The class relies on ProgressDialog, PreferenceManager and the Apache HTTP client, so deprecation
 * warnings are suppressed for all of it.
 */
@SuppressWarnings("deprecation")
public class RecordDetailsFragment extends BaseFragment implements
		DetachableResultReceiver.Receiver {

	@SuppressWarnings("unused")
	private static final String TAG = LogUtil
			.makeLogTag(RecordDetailsFragment.class);

	/**
	 * Key for every DAO lookup, photo and video path, and "saved_info_last_inspection_id" extra in
	 * this class.
	 */
	private String inspectionId;
	/**
	 * Record on screen. ensureUploadVideo reloads it from RecordDao, and the background tasks call
	 * setStatus on it, so ensureAction always branches on the latest status.
	 */
	private Record vehicle;
	/**
	 * Kept in a field so the receiver stays referenced after runRenewToken returns, until the
	 * token service sends its result.
	 */
	private DetachableResultReceiver m_receiver;
	private Button uploadVideoButton;
	private static final String SERVER_ERROR = "Failed to connect to server. Please check your network connection";
	/**
	 * Only ACTION_STITCH_VIDEOS is checked in onActivityResult. Returns from the photo and video
	 * galleries are handled by the redraw in onResume.
	 */
	private static final int VIDEO_GALLERY_REQUEST = 2;
	private static final int PHOTO_GALLERY_REQUEST = 1;
	private static final int ACTION_STITCH_VIDEOS = 3;
	public static final String KEY_INSPECTION_ID = "inspection_id_key";
	public static final String KEY_RECORD_ID = "KEY_RECORD_ID";
	public static final String SUBMIT_INSPECTION = "submitInspection";
	public static final String CLONE_VEHICLE = "CLONE_VEHICLE";

	/**
	 * Set in ensureAction from the signed-in user's "allow.submit.in-progress.record" setting.
	 * Until ensureAction first runs it stays false, so the resume menu item does nothing before
	 * then.
	 */
	private boolean allowSubmitInProgressRecord = false;
	/**
	 * These three items are hidden in onCreateOptionsMenu; the matching actions are offered as
	 * buttons in ensureAction instead.
	 */
	MenuItem resumeItem;
	MenuItem moreItem;
	MenuItem submitItem;
	/**
	 * Copied from MiConstant in onActivityCreated; submitAnswers reads its flag from default
	 * preferences instead.
	 */
	boolean sso_enabled = false;

	/**
	 * Only inflates the layout. Every view lookup happens later, in onActivityCreated and
	 * onResume, when getView() is no longer null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final ViewGroup root_view = (ViewGroup) inflater.inflate(
				R.layout.fragment_record_detail, container, false);

		return root_view;
	}

	@Override
	public void onActivityCreated(Bundle saved_instance_state) {
		super.onActivityCreated(saved_instance_state);
		sso_enabled = MiConstant.isSsoEnabled();
		Intent intent = getActivity().getIntent();
		Bundle bundle = intent.getExtras();
		// Any extras at all mean the fragment was opened with an id. The id and record are then
		// stored in Mi.Current so that a later start without extras, in the else branch, can
		// recover the same record.
		if (bundle != null) {
			inspectionId = getActivity().getIntent().getStringExtra(
					"saved_info_last_inspection_id");
			vehicle = RecordDao.findByInspectionId(inspectionId);
			Mi.Current.setM_inspection_id(inspectionId);
			Mi.Current.setLastVehicle(vehicle);
		} else {
			inspectionId = Mi.Current.getM_inspection_id();
			vehicle = Mi.Current.getLastVehicle();
		}
		// Without this call onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
		// The summary table is appended to and never cleared, so this must run only once per
		// created view; running it again would duplicate every row.
		ensureVehicleSummary();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.record_detail, menu);

		MenuItem clone = menu.findItem(R.id.menu_clone);

		// Cloning is switched off for these app versions.
		if (MiConstant.isCodeManheimVersion() || MiConstant.isSCIVersion()) {
			clone.setVisible(false);
		} else {
			// Outside those versions, clone stays visible only for status 4 or 5. For example, a
			// record with status 2 hides it.
			if (vehicle.getStatus() != 4
					&& vehicle.getStatus() != 5) {
				clone.setVisible(false);

			}
		}

		// Resume, submit and more are always hidden here, so their cases in onOptionsItemSelected
		// are reached only if another path makes them visible.
		resumeItem = menu.findItem(R.id.menu_resume);
		resumeItem.setVisible(false);
		submitItem = menu.findItem(R.id.menu_submit);
		submitItem.setVisible(false);
		moreItem = menu.findItem(R.id.menu_more);
		moreItem.setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean state;
		// Returns true for every item handled here, including menu_in_progress, which is consumed
		// without doing anything. Unknown ids fall through to super.
		switch (item.getItemId()) {
		case R.id.menu_submit: {
			submitAnswers();

			break;
		}
		case R.id.menu_resume: {
			// Resume starts StagesActivity only for status 0 when the user setting allows
			// in-progress submits. In every other case the tap is ignored.
			if (vehicle.getStatus() == 0) {
				if (allowSubmitInProgressRecord) {
					Intent doInspection = new Intent(getActivity(),
							StagesActivity.class);
					doInspection.putExtra("saved_info_last_inspection_id",
							inspectionId);
					startActivity(doInspection);
				}
			}

			break;
		}

		case R.id.menu_clone: {
			// The record is handed over through Mi.Current, and its inspection id and row id also
			// travel as extras to InspectionTypeActivity.
			Mi.Current.SetClonedRecord(vehicle);
			Intent clone_intent = new Intent(getActivity(),
					InspectionTypeActivity.class);
			Bundle extras = new Bundle();
			extras.putString(KEY_INSPECTION_ID, inspectionId);
			extras.putInt(KEY_RECORD_ID, vehicle.getId());
			clone_intent.putExtras(extras);
			startActivity(clone_intent);
			break;
		}
		case R.id.menu_in_progress:
			break;
		default: {
			state = super.onOptionsItemSelected(item);
			return state;

		}
		}
		return true;

	}

	@Override
	public void onResume() {
		// Runs every time the screen returns, for example from a gallery, the stitch screen or the
		// upload screen. Video, upload and status changes made there show up without recreating
		// the fragment.
		super.onResume();
		ensurePhotosAndVideos();
		ensureAction();
	}

	private void ensurePhotosAndVideos() {
		// ensureUploadVideo runs last because, once a watch URL exists, it disables the video
		// button after ensureVideos has set it up.
		ensureVideos();
		ensurePhotos();
		ensureUploadVideo();
	}

	/**
	 * With no video points the video button is disabled. Otherwise it shows a thumbnail and opens
	 * VideoGalleryActivity for a result.
	 */
	private void ensureVideos() {
		ImageButton video = (ImageButton) getView().findViewById(R.id.video);
		List<VideoPoint> videoPoints = AnswersDao
				.videoPointsByInspectionId(inspectionId);
		if (videoPoints.isEmpty()) {
			video.setEnabled(false);
		} else {
			Bitmap thumbNail = null;
			// Only the first video point supplies the thumbnail, however many videos exist.
			String videoName = videoPoints.get(0).getVideoName();
			thumbNail = VideoUtility.getVideoThumbnail(inspectionId, videoName,
					getActivity());
			video.setImageBitmap(thumbNail);
			video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent launchGallery = new Intent(getActivity(),
							VideoGalleryActivity.class);
					launchGallery.putExtra("saved_info_last_inspection_id",
							inspectionId);
					startActivityForResult(launchGallery, VIDEO_GALLERY_REQUEST);
				}
			});
		}
	}

	/**
	 * Shows the small version of the primary photo and opens the photo gallery with the full list.
	 * If the inspection has no primary photo point, the method leaves the photo button untouched.
	 */
	private void ensurePhotos() {
		Bitmap photo_bitmap = null;
		final List<PhotoPoint> photos = AnswersDao.photoPointsByInspectionId(
				inspectionId, true);
		PhotoPoint primaryPhotoPoint = AnswersDao
				.getPrimaryPhotoPoint(inspectionId);
		if (primaryPhotoPoint == null) {
			return;
		}
		if (!photos.isEmpty() && primaryPhotoPoint != null) {
			// The thumbnail file is the primary photo's name with an "sm_" prefix, in the
			// inspection's photo folder. For "front.jpg" it reads ".../sm_front.jpg".
			String photoName = "sm_" + primaryPhotoPoint.getPhotoName();
			String fullPath = CdemoUtility.getFullInspectionPhotoPath(
					inspectionId, getActivity())
					+ File.separator + photoName;
			photo_bitmap = CdemoUtility.decodeFileForGallery(new File(fullPath));

			ImageButton photo = (ImageButton) getView().findViewById(R.id.photo);
			photo.setImageBitmap(photo_bitmap);
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent launchGallery = new Intent(getActivity(),
							PhotoGalleryActivity.class);
					launchGallery.putExtra("saved_info_last_inspection_id",
							inspectionId);
					Bundle extras = new Bundle();
					// The cast assumes the DAO returns a Serializable list, such as ArrayList; any
					// other list type throws ClassCastException on click.
					extras.putSerializable(
							"photoes_list",
							(Serializable) photos);
					launchGallery.putExtras(extras);
					startActivityForResult(launchGallery, PHOTO_GALLERY_REQUEST);
				}
			});
		}
	}

	/**
	 * Gives the button one of three roles. If the record has a YouTube URL, it is watch. Otherwise
	 * it is upload when a stitched file exists, and stitch when none does. When the inspection has
	 * no existing video points the button is disabled, but its text and listener are still set.
	 */
	private void ensureUploadVideo() {
		uploadVideoButton = (Button) getView().findViewById(
				R.id.action_upload_video_button);
		if (AnswersDao.existingVideoPointsByInspectionId(inspectionId)
				.isEmpty()) {

			uploadVideoButton.setEnabled(false);
		}
		// Reloaded from the database so that a URL stored by the upload screen is seen when this
		// screen resumes.
		vehicle = RecordDao.findByInspectionId(inspectionId);
		if (TextUtils.isEmpty(vehicle.getYoutubeUrl())) {
			File file_stitched = VideoUtility.getStitchedVideoFile(
					inspectionId, getActivity());
			if (file_stitched != null && file_stitched.exists()) {
				uploadVideoButton.setText(getActivity().getString(
						R.string.upload_video));
				uploadVideoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent upload_video_intent = new Intent(getActivity(),
								UploadVideoActivity.class);
						upload_video_intent.putExtra(
								"saved_info_last_inspection_id", inspectionId);
						startActivity(upload_video_intent);
					}
				});

			} else {
				uploadVideoButton.setText(getActivity().getString(
						R.string.stitch_video));
				uploadVideoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent stitch_video_intent = new Intent(getActivity(),
								StitchVideoActivity.class);
						stitch_video_intent.putExtra("saved_info_last_inspection_id",
								inspectionId);
						// The pre-roll and post-roll paths come from default preferences. They
						// fall back to empty strings when unset and are passed on to
						// StitchVideoActivity unchanged.
						String pre_roll_uri = PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.getString("pre_roll_path",
										"");
						String post_roll_uri = PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.getString(
										"post_roll_path",
										"");
						stitch_video_intent.putExtra(
								"pre_roll_path",
								pre_roll_uri);
						stitch_video_intent.putExtra(
								"post_roll_path",
								post_roll_uri);
						startActivityForResult(stitch_video_intent,
								ACTION_STITCH_VIDEOS);
					}
				});
			}
		} else {
			uploadVideoButton.setText(getActivity().getString(
					R.string.watch_video));
			uploadVideoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Opens the stored URL with ACTION_VIEW, so any app that handles the link can
					// play it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(vehicle.getYoutubeUrl()));
					startActivity(intent);
				}
			});
			// Once a watch URL exists, the local video gallery is disabled.
			ImageButton video = (ImageButton) getView().findViewById(R.id.video);
			video.setEnabled(false);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful stitch the user goes straight to the upload screen. A cancelled
		// stitch falls through, and onResume redraws the button with the stitch label.
		if (requestCode == ACTION_STITCH_VIDEOS) {
			if (resultCode == Activity.RESULT_OK) {
				Intent upload_video_intent = new Intent(getActivity(),
						UploadVideoActivity.class);
				upload_video_intent.putExtra("saved_info_last_inspection_id",
						inspectionId);
				startActivity(upload_video_intent);
			}
		}
	}

	/**
	 * Redraws the status text, message and buttons from vehicle.getStatus(). Status 0 offers
	 * either resume plus submit, or only resume, depending on the user setting. Statuses 1 and 5
	 * show resume plus submit. Statuses 2 and 3 re-upload unsent photos. Status 4 shows the report
	 * buttons and disables the media buttons. Any other value only hides the resume button.
	 */
	private void ensureAction() {
		TextView status = (TextView) getView().findViewById(R.id.status);
		TextView message = (TextView) getView().findViewById(R.id.message);
		final Button submit_button = (Button) getView().findViewById(
				R.id.action_button);
		final Button resumeButton = (Button) getView().findViewById(
				R.id.resume_button);
		// Reset on every call, so a resume button shown for an earlier status does not stay
		// visible after the status changes.
		resumeButton.setVisibility(View.INVISIBLE);
		Button viewReportButton = (Button) getView().findViewById(
				R.id.action_view_report);
		Button emailReportButton = (Button) getView().findViewById(
				R.id.action_email_report);

		final ImageButton photo = (ImageButton) getView().findViewById(
				R.id.photo);
		final ImageButton video = (ImageButton) getView().findViewById(
				R.id.video);

		// Needs a signed-in user whose setting is not null; a null user or a null setting throws
		// here.
		AppUser userToSignIn = AppUserDao.getSignedInUser();
		String settingValue = userToSignIn
				.getUserSettingForKey("allow.submit.in-progress.record");
		allowSubmitInProgressRecord = settingValue
				.equalsIgnoreCase("Yes");
		if (vehicle.getStatus() == 0) {

			if (allowSubmitInProgressRecord) {
				status.setText(vehicle.toStatusString(getActivity()));
				resumeButton.setVisibility(View.VISIBLE);
				resumeButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent doInspection = new Intent(
										getActivity(),
										StagesActivity.class);
								doInspection.putExtra(
										"saved_info_last_inspection_id",
										inspectionId);
								startActivity(doInspection);
							}
						});
				message.setText(getActivity().getString(
						R.string.please_submit));
				submit_button.setText(getActivity().getString(
						R.string.submit));
				submit_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The submit button is disabled so a second tap cannot start another
						// SubmitAnswersTask while the first is running.
						resumeButton.setVisibility(View.INVISIBLE);
						v.setEnabled(false);
						submitAnswers();
					}
				});
			} else {
				status.setText(vehicle.toStatusString(getActivity()));
				submit_button.setEnabled(true);
				message.setText(getActivity().getString(
						R.string.please_resume));
				submit_button.setText(getActivity().getString(R.string.resume));
				submit_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent doInspection = new Intent(getActivity(),
								StagesActivity.class);
						doInspection.putExtra("saved_info_last_inspection_id",
								inspectionId);
						startActivity(doInspection);
					}
				});
			}
		} else if (vehicle.getStatus() == 5) {
			status.setText(vehicle.toStatusString(getActivity()));
			resumeButton.setVisibility(View.VISIBLE);
			resumeButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent doInspection = new Intent(getActivity(),
									StagesActivity.class);
							doInspection.putExtra("saved_info_last_inspection_id",
									inspectionId);
							startActivity(doInspection);
						}
					});
			message.setText(getActivity().getString(R.string.please_submit));
			submit_button.setText(getActivity().getString(R.string.submit));
			submit_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					submitAnswers();
				}
			});
		} else if (vehicle.getStatus() == 2) {
			status.setText(vehicle.toStatusString(getActivity()));
			submit_button.setEnabled(true);
			message.setText(getActivity().getString(R.string.submit_photos));
			submit_button.setText(getActivity()
					.getString(R.string.submit_photos));
			submit_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The unsent-photo list (flag false) is queried twice. The constructor's copy
					// sets the progress maximum, and the execute copy is the one uploaded. For
					// example, 5 unsent photos give a bar running from 0 to 5.
					new SubmitPhotosTask(getActivity(),
							AnswersDao.photoPointsByInspectionId(inspectionId,
									false)).execute(getActivity(),
							AnswersDao.photoPointsByInspectionId(inspectionId,
									false));
				}
			});

		} else if (vehicle.getStatus() == 3) {
			submit_button.setEnabled(true);
			status.setText(vehicle.toStatusString(getActivity()));
			message.setText(getActivity().getString(R.string.partial_photos));
			submit_button.setText(getActivity()
					.getString(R.string.submit_photos));
			submit_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new SubmitPhotosTask(getActivity(),
							AnswersDao.photoPointsByInspectionId(inspectionId,
									false)).execute(getActivity(),
							AnswersDao.photoPointsByInspectionId(inspectionId,
									false));
				}
			});
		} else if (vehicle.getStatus() == 4) {
			status.setText(vehicle.toStatusString(getActivity()));
			message.setText(getActivity().getString(
					R.string.submit_successfully));
			// GONE, not INVISIBLE, so the report buttons take the freed space in the layout.
			submit_button.setVisibility(View.GONE);

			viewReportButton.setVisibility(View.VISIBLE);
			viewReportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openReport();
				}
			});

			emailReportButton.setVisibility(View.VISIBLE);
			emailReportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendEmailReport();
				}
			});

			photo.setEnabled(false);
			video.setEnabled(false);
		} else if (vehicle.getStatus() == 1) {
			resumeButton.setVisibility(View.VISIBLE);
			resumeButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent doInspection = new Intent(getActivity(),
									StagesActivity.class);
							doInspection.putExtra("saved_info_last_inspection_id",
									inspectionId);
							startActivity(doInspection);
						}
					});
			submit_button.setEnabled(true);
			status.setText(vehicle.toStatusString(getActivity()));
			message.setText(getActivity().getString(R.string.please_submit));
			submit_button.setText(getActivity().getString(R.string.submit));
			submit_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					submitAnswers();
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Fills the header fields, then adds one table row per detail in the TreeMap's sorted key
	 * order. Each row pairs a right-aligned "label:" cell with a left-aligned value cell, each
	 * with weight 0.5, so the two halves share the width evenly. For example, {"Color":"",
	 * "Mileage":"12000"} gives the rows "Color:" with "n/a" and "Mileage:" with "12000".
	 */
	private void ensureVehicleSummary() {
		TextView vehicleInfo = (TextView) getView().findViewById(
				R.id.vehicle_info);
		vehicleInfo.setText(vehicle.toTitle(getActivity()));
		TextView store = (TextView) getView().findViewById(R.id.store);
		store.setText(vehicle.getDealerName());
		TextView type = (TextView) getView().findViewById(R.id.type);
		type.setText(vehicle.getTypeName());
		TextView date = (TextView) getView().findViewById(R.id.date);
		// The inspection date must not be null; toString is called on it directly.
		date.setText(vehicle.getInspectionDate().toString());
		TextView status = (TextView) getView().findViewById(R.id.status);
		status.setText(vehicle.toStatusString(getActivity()));

		TableLayout summary_table = (TableLayout) getView().findViewById(
				R.id.summary_table);
		TreeMap<String, String> summary_details_map = vehicle
				.getSortedDetailRecordValues(getActivity());
		TextView textViewValue;
		String stringValue;
		Set<String> description_set = summary_details_map.keySet();
		Iterator<String> iterator = description_set.iterator();
		while (iterator.hasNext()) {
			String description = iterator.next();
			String value = summary_details_map.get(description);
			TableRow row = new TableRow(getActivity());
			row.setBackgroundResource(R.drawable.table_bg);

			TextView textViewDesc = new TextView(getActivity());
			textViewDesc.setText(description + ":");
			textViewDesc.setTextColor(getActivity().getResources().getColor(
					R.color.text_blue));
			textViewDesc.setTextAppearance(getActivity(),
					com.actionbarsherlock.R.attr.textAppearanceSmall);
			textViewDesc.setGravity(Gravity.RIGHT);
			textViewDesc.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT, 0.5f));

			textViewValue = new TextView(getActivity());
			stringValue = value;
			// Null and empty values are both shown as "n/a" rather than a blank cell.
			if (stringValue == null || stringValue.length() == 0)
				stringValue = "n/a";
			textViewValue.setText(stringValue);
			textViewValue.setTextAppearance(getActivity(),
					com.actionbarsherlock.R.attr.textAppearanceSmall);
			textViewValue.setGravity(Gravity.LEFT);
			textViewValue.setTextColor(Color.BLACK);
			textViewValue.setPadding(10, 0, 0, 0);
			textViewValue.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT, 0.5f));

			row.addView(textViewDesc);
			row.addView(textViewValue);

			summary_table.addView(row, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
		}

	}

	/**
	 * Builds an HTML link to the report, titled with the record values under keys "3", "4" and "5"
	 * joined by spaces. A missing key appears as the text "null" through String.format.
	 * Html.fromHtml turns the body into styled text so the mail app keeps the link, and the
	 * chooser lets the user pick the app.
	 */
	private void sendEmailReport() {
		String reportUrl = CdemoUtility.getReportURLString(
				vehicle.getInspectionId(), getActivity());
		Map<String, String> titleRecordValueMap = RecordValueDao
				.retrieveTitleRecordValueHashMap(vehicle.getId());
		String vehicleName = String.format("%s %s %s",
				titleRecordValueMap.get("3"), titleRecordValueMap.get("4"),
				titleRecordValueMap.get("5"));
		String inspectionReportLink = String
				.format("<p align=center><a href=\"%s\">%s</a></p>", reportUrl,
						vehicleName);

		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.email_subject));
		String emailText = String.format("%s%s", getString(R.string.email_body),
				inspectionReportLink);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(emailText));

		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	/**
	 * Opens the report inside the app's WebActivity, passing the URL under "REPORT_URL".
	 */
	private void openReport() {
		String reportUrl = CdemoUtility.getReportURLString(
				vehicle.getInspectionId(), getActivity());
		Intent intent = new Intent(getActivity(), WebActivity.class);
		Bundle extras = new Bundle();
		extras.putString("REPORT_URL", reportUrl);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Answers are loaded on the UI thread and passed to the task. When the default-preferences
	 * flag "sso_enabled_pref" is true and the token has expired, the upload waits: runRenewToken
	 * starts the service, and onReceiveResult launches the task once renewal succeeds.
	 */
	private void submitAnswers() {
		getActivity().getSharedPreferences("sso_enabled_pref", 0);
		boolean enabled = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("sso_enabled_pref", false);
		if(enabled){
			boolean is_expired = OAuth2Util.checkTokenExpiry(getActivity());
			if(is_expired){
				runRenewToken();
			}else{
				new SubmitAnswersTask().execute(getActivity(), AnswersDao
						.currentAnswersForInspection(vehicle.getInspectionId(),
								false));
			}
		}else{
			new SubmitAnswersTask().execute(getActivity(), AnswersDao
					.currentAnswersForInspection(vehicle.getInspectionId(),
							false));
		}
	}

	/**
	 * The Handler is created on the calling thread, which is the UI thread here, so
	 * onReceiveResult runs there and can start an AsyncTask and show dialogs.
	 */
	private void runRenewToken(){
		m_receiver =
                new DetachableResultReceiver(new Handler());
        m_receiver.setReceiver(this);

		Intent renewTokenIntent =
                new Intent(getActivity(), SSO_Token_Exchange_Service.class);
		Bundle extras = new Bundle();
		extras.putBoolean("TOKEN_EXPIRED_EXTRA", true);
        renewTokenIntent.putExtra("SSO.STATUS_RECEIVER", m_receiver);
        renewTokenIntent.putExtras(extras);
        getActivity().startService(renewTokenIntent);
	}


	/**
	 * Called when the token service reports back. RESULT_OK continues the submission that was
	 * paused in submitAnswers.
	 */
	@Override
    public void onReceiveResult(int resultCode, Bundle result_data) {

        switch (resultCode) {
            case Activity.RESULT_OK:
            	new SubmitAnswersTask().execute(getActivity(), AnswersDao
        				.currentAnswersForInspection(vehicle.getInspectionId(),
        						false));
                break;
            // Any other result shows the service's error message. Pressing OK signs the user out
            // and opens HomeActivity in a new task.
            default:
            	String error_msg = result_data.getString("com.bramerix.android.mi.extra.ERR_MSG");
            	showAlert(error_msg);
                break;
        }
    }


	private void showAlert(String error_msg){
        new AlertDialog.Builder(getActivity())
        .setMessage(error_msg)
       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                AccountUtil.signOut(getActivity());
				Intent finish_intent = new Intent(getActivity(), HomeActivity.class);
                finish_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(finish_intent);
           }
       })
       .setTitle("Status").show();
	}

	/**
	 * First step of the submission chain. Its params are [Activity, List<Answers>]. The progress
	 * dialog is created and shown in the constructor, so the task must be built on the UI thread.
	 */
	private class SubmitAnswersTask extends AsyncTask<Object, Void, Boolean> {

		private Activity activity;
		private ProgressDialog progress;
		private List<Answers> answers;
		Activity passedActivity;

		SubmitAnswersTask() {
			this.answers = answers;
			progress = new ProgressDialog(getActivity());
			progress.setIndeterminate(true);
			progress.setMessage("uploading answers ...");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean success = false;
			passedActivity = (Activity) params[0];
			OAuth2Util.checkTokenExpiry(passedActivity);
			answers = (List<Answers>) params[1];
			try {
				String json = getJSONRepresentationForAnswers(answers);
				// A task cancelled before this point never posts anything and returns false.
				success = !isCancelled() && submitAnswer(json);
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(passedActivity, "Invalid URL Encoding",
						Toast.LENGTH_LONG).show();
				success = false;
			}

			return success;

		}

		private String getJSONRepresentationForAnswers(List<Answers> answers)
				throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder("");
			boolean isFirst = true;
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
					.create();
			String recordJson = gson.toJson(vehicle);

			result.append("{");
			result.append("vehicle:");
			result.append(recordJson);
			result.append(",");

			result.append("answers");
			result.append(":");
			result.append("[");

			for (Answers answer : answers) {
				if (!isFirst) {
					result.append(",");
				} else {
					isFirst = false;
				}
				// The format ID is checked for null first because comparing a null boxed value
				// would throw on unboxing. The comma stripping changes the Answers object itself.
				// For example, "1,250.00" is sent as "1250.00".
				if (null != answer.getQuestionFormatID() && answer.getQuestionFormatID() == QuestionFragment.FORMAT_TEXT_CURRENCY){
					if(answer.getAnswer().contains(",")){
						// Commas are stripped from answers of this format
						String answerString = answer.getAnswer();
						answerString = answerString.replaceAll("\\,", "");
						answer.setAnswer(answerString);
					}
				}
				answer.setPhotoName(answer.getPhotoName());
				Gson answerGson = new GsonBuilder()
						.excludeFieldsWithoutExposeAnnotation().create();
				result.append(answerGson.toJson(new AnswerForSubmit(answer)));
			}

			result.append("]");

			result.append(
					"}");

			return result.toString();
		}

		/**
		 * Posts the JSON as the form field "json" to submitRecordAnswers. If no server is
		 * configured, the built-in default host is used. A reply without "error" set to 1 counts
		 * as success, for example {"error":0} or {}. In that case status 2 is written to the
		 * database and to vehicle, and true is returned. A reply of {"error":1,...} or any caught
		 * exception returns false.
		 */
		private boolean submitAnswer(String json) {
			boolean success = false;
			String server_name = Mi.Current.Server();
			if (server_name.equals(""))
				server_name = "inspect-server.example";
			String server_url = "http://" + server_name
					+ "/mobilerequest.do?method=submitRecordAnswers";
			HttpClient httpclient = new DefaultHttpClient();
			
			try {
				HttpPost httppost = new HttpPost(server_url);
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("json", json));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity responseEntity = response.getEntity();
				
				JSONObject json_resp = new JSONObject();
				
				InputStream instream = responseEntity.getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(instream));
				  StringBuilder sb = new StringBuilder();
				  String line;
				  while ((line = r.readLine()) != null) {
				    sb.append(line);
				  }
				  
				  Gson gson = new Gson();
					String jsonString = sb.toString();
					// The whole body must parse as one top-level JSON object for this cast to
					// work.
					JSONObject jsonObject = (JSONObject) new JSONTokener(jsonString)
							.nextValue();

					int hasError = 0;
					if (jsonObject.has("error")) {
						hasError = jsonObject.getInt("error");
					}

					if (hasError != 1) {
						RecordDao.updateInspectionStatus(vehicle.getInspectionId(),
								2);
						vehicle.setStatus(2);
						success = true;
					} else {
						String message = jsonObject.getString("message");
					}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				Toast.makeText(passedActivity, SERVER_ERROR, Toast.LENGTH_LONG).show();
			} catch (JsonSyntaxException e) {
				LogUtil.LOGE(TAG, e.getLocalizedMessage() + ":" + e.getCause());
				Toast.makeText(passedActivity, SERVER_ERROR, Toast.LENGTH_LONG).show();
			} catch (IOException ioe) {
				LogUtil.LOGE(TAG, ioe.toString());
			}

			return success;
		}

		

		/**
		 * Response codes below 200 or from 300 up count as errors. For those, the error stream is
		 * read and a message naming the code, reason and URL is built. HandlerException is thrown
		 * only when errorFlag is nonzero.
		 */
		protected void throwIfErrors(HttpURLConnection urlConnection) throws IOException {

			int status = urlConnection.getResponseCode();
			boolean error = status < HttpURLConnection.HTTP_OK
					|| status >= HttpURLConnection.HTTP_MULT_CHOICE;

			int errorFlag = 0;
			String errorMessage = null;

			if (error) {
				try {
					readInputStream(urlConnection.getErrorStream());
				} catch (IOException ioe) {
				} catch (JsonSyntaxException jse) {
				}

				String exceptionMessage = "Error response " + status + " "
						+ urlConnection.getResponseMessage()
						+ (errorFlag == 0 ? "" : ": " + errorMessage)
						+ " for " + urlConnection.getURL();
				if (errorFlag != 0) {
					throw new HandlerException(exceptionMessage);
				}

			}
		}

		/**
		 * Joins lines with no separator, so "a\nb" becomes "ab", decoded with the platform default
		 * charset.
		 */
		protected String readInputStream(InputStream inputStream)
				throws IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}

		/**
		 * Redraws the actions first so the new status 2 is visible. On success, the chain goes to
		 * the photo upload when unsent photos exist, and straight to the completion
		 * acknowledgement when none do. On failure the chain stops with a toast.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			ensureAction();
			if (result) {
				List<PhotoPoint> photos = AnswersDao.photoPointsByInspectionId(
						inspectionId, false);
				if (photos != null && photos.size() > 0) {
					new SubmitPhotosTask(passedActivity, photos).execute(
							getActivity(), photos);
				} else {
					new AckServerUploadDoneTask(passedActivity)
							.execute();
				}
			} else {
				Toast.makeText(passedActivity,
						SERVER_ERROR,
						Toast.LENGTH_LONG).show();
			}
			detach();
		}

		@Override
		protected void onCancelled(Boolean result) {

			ensureAction();
			detach();
		}

		public void attach(Activity activity) {

			this.activity = activity;

		}

		/**
		 * Dismisses the dialog and clears the references. Because progress becomes null, this can
		 * run only once per task.
		 */
		public void detach() {
			progress.dismiss();
			this.progress = null;
			this.activity = null;
		}

		/**
		 * Extends IOException so the existing IOException catch blocks also handle it. toString
		 * appends the cause when there is one.
		 */
		public class HandlerException extends IOException {

			public HandlerException() {
				super();
			}

			public HandlerException(String message) {
				super(message);
			}

			public HandlerException(String message, Throwable cause) {
				super(message);
				initCause(cause);
			}

			@Override
			public String toString() {
				return (getCause() != null) ? getLocalizedMessage() + ": "
						+ getCause() : getLocalizedMessage();
			}
		}
	}

	/**
	 * Last step of the chain. It tells the server the device-side status, the user, and whether
	 * the inspection can be finished off. A reply without an error moves the record to status 4.
	 */
	private class AckServerUploadDoneTask extends AsyncTask<Void, Void, Boolean> {
		private Activity activity;
		private ProgressDialog progress;

		AckServerUploadDoneTask(Activity activity) {
			attach(activity);
			progress = new ProgressDialog(activity);
			progress.setIndeterminate(true);
			progress.setMessage("Completing submission ...");
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String plistFilePath = CdemoUtility.getFullInspectionFilePath(
					inspectionId, getActivity());
			InspectionDataSource dataSource = new InspectionDataSource(
					plistFilePath, inspectionId);
			// Inspected stages must be loaded into the data source before canFinishOff is asked;
			// otherwise the answer would not reflect the stage data.
			Stage.loadInspectedStages(dataSource);
			boolean canFinishOff = dataSource.canFinishOff();
			AppUser appUser = AppUserDao.getSignedInUser();
			// JSONObject.quote escapes and quotes the username, while the inspection id is placed
			// between literal quotes. For example:
			// {"record_status_on_device":2,"username":"jo","finished_off_flag":true,"inspection_id":"A1"}.
			String json = "{\"record_status_on_device\":" + vehicle.status
					+ ",\"username\":" + JSONObject.quote(appUser.username)
					+ ",\"finished_off_flag\":" + canFinishOff
					+ ",\"inspection_id\":\"" + vehicle.getInspectionId()
					+ "\"}";
			return sendRequest(json);

		}

		private boolean sendRequest(String json) {
			boolean success = false;

			String server_name = Mi.Current.Server();

			try {

				// The JSON travels URL-encoded in the query string of a GET, not in a request
				// body.
				String json_encoded = URLEncoder.encode(json, "UTF-8");
				String server_url_encoded = "http://" + server_name
						+ "/mobilerequest.do?method=ackServerUploadDone"
						+ "&json=" + json_encoded;
				HttpUriRequest request;
				request = new HttpGet(server_url_encoded);
				HttpClient client = new DefaultHttpClient();
				HttpResponse httpresponse = client.execute(request);
				HttpEntity entity = httpresponse.getEntity();

				if (entity != null) {

					InputStream instream = entity.getContent();
					String jsonString = readInputStream(instream);
					Gson gson = new Gson();
					JSONObject jsonObject = (JSONObject) new JSONTokener(
							jsonString).nextValue();

					int hasError = 0;
					if (jsonObject.has("error")) {
						hasError = jsonObject.getInt("error");
					}

					// As in the answers step, only "error" equal to 1 counts as a failure; a
					// missing key is treated as success.
					if (hasError != 1) {
						RecordDao.updateInspectionStatus(
								vehicle.getInspectionId(),
								4);
						vehicle.setStatus(4);
					} else {
						String message = jsonObject.getString("message");
						// doInBackground runs off the main thread, so the toast is posted to the
						// activity's UI thread.
						activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG)
								.show());
					}

				}

			} catch (MalformedURLException e) {

				Toast.makeText(activity, SERVER_ERROR, Toast.LENGTH_LONG)
						.show();

			} catch (JsonSyntaxException jse) {
				LogUtil.LOGE(TAG, jse.getLocalizedMessage() + ":"
						+ jse.getCause());
				Toast.makeText(activity, SERVER_ERROR, Toast.LENGTH_LONG)
						.show();

			} catch (IOException | JSONException ioe) {

				activity.runOnUiThread(() -> Toast.makeText(activity, SERVER_ERROR, Toast.LENGTH_LONG)
						.show());
				success = false;
			}

			return success;

		}

		protected void throwIfErrors(HttpURLConnection urlConnection)
				throws IOException {

			int status = urlConnection.getResponseCode();
			boolean error = status < HttpURLConnection.HTTP_OK
					|| status >= HttpURLConnection.HTTP_MULT_CHOICE;

			int errorFlag = 0;
			String errorMessage = null;

			if (error) {
				try {
					readInputStream(urlConnection.getErrorStream());
				} catch (IOException ioe) {
				} catch (JsonSyntaxException jse) {
				}

				String exceptionMessage = "Error response " + status + " "
						+ urlConnection.getResponseMessage()
						+ (errorFlag == 0 ? "" : ": " + errorMessage)
						+ " for " + urlConnection.getURL();
				if (errorFlag != 0) {
					throw new HandlerException(exceptionMessage);
				}

			}
		}

		protected String readInputStream(InputStream inputStream)
				throws IOException {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}

		/**
		 * Redraws the actions so status 4 shows the report buttons, then dismisses the dialog.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			ensureAction();
			detach();
		}

		@Override
		protected void onCancelled(Boolean result) {
			ensureAction();
			detach();
		}

		public void attach(Activity activity) {
			this.activity = activity;

		}

		public void detach() {
			progress.dismiss();
			this.progress = null;
			this.activity = null;
		}

		public class HandlerException extends IOException {

			public HandlerException() {
				super();
			}

			public HandlerException(String message) {
				super(message);
			}

			public HandlerException(String message, Throwable cause) {
				super(message);
				initCause(cause);
			}

			@Override
			public String toString() {
				return (getCause() != null) ? getLocalizedMessage() + ": "
						+ getCause() : getLocalizedMessage();
			}
		}
	}

	/**
	 * Uploads photos one at a time and stops at the first failure or cancellation. A horizontal
	 * progress bar counts finished uploads. The final result sets status 4 or status 3.
	 */
	private class SubmitPhotosTask extends AsyncTask<Object, Integer, Boolean> {
		private Activity activity;
		private ProgressDialog progress;
		private List<PhotoPoint> photosList;
		Activity passedActivity;

		/**
		 * Stores the activity and list only. The dialog is built in onPreExecute from these
		 * fields, so they must be set before execute.
		 */
		SubmitPhotosTask(Activity activity, List<PhotoPoint> photos) {
			attach(activity, photos);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(activity);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage("uploading photos ...");
			progress.setProgress(0);
			progress.setMax(photosList.size());
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			passedActivity = (Activity) params[0];
			List<PhotoPoint> photos = (List<PhotoPoint>) params[1];

			Integer counter = 0;
			// counter counts confirmed uploads, and the result is true only if every photo went
			// through. For example, with 4 photos and the third failing, counter ends at 2 and the
			// result is false. An empty list gives 0 >= 0, which is true.
			for (PhotoPoint photo : photos) {
				boolean needBreak = false;
				if (!isCancelled()) {
					boolean photoSubmitted = submitPhoto(photo, passedActivity);
					if (photoSubmitted) {
						publishProgress(++counter);
					} else {
						needBreak = true;
					}
				} else {
					needBreak = true;
				}
				if (needBreak) {
					break;
				}
			}
			return counter >= photos.size();
		}

		/**
		 * Decodes the photo file with CdemoUtility.decodeFile(file, 1). When that yields no
		 * bitmap, nothing is sent and the result is false. The multipart request carries the photo
		 * name, inspection id and question id.
		 */
		private boolean submitPhoto(PhotoPoint photoPoint, Context context) {
			boolean responseSuccess = false;
			Bitmap bitmap;
			String photoName = photoPoint.getPhotoName();
			String completePhotoPath = CdemoUtility
					.getFullInspectionPhotoPath(inspectionId, context);
			photoName = completePhotoPath + File.separator + photoName;
			File file = new File(photoName);
			bitmap = CdemoUtility.decodeFile(file, 1);
			int questionid = photoPoint.getQuestionID();
			System.out.println("name:"+ photoPoint.getPhotoName()+", questionId:"+questionid);
			if (bitmap != null) {
				NetworkUtility sendFileusingNetwork = new NetworkUtility(
						passedActivity);

				try {
					final BasicHttpResponse httpResponse = (BasicHttpResponse) sendFileusingNetwork
							.requestMultipartImage(photoPoint.getPhotoName(),
									vehicle.getInspectionId(), bitmap,
									passedActivity, photoPoint.getQuestionID());
					// Only an HTTP 200 with a plist whose root "success" is true counts as sent.
					// The photo is then marked sent, so a later retry from status 3 uploads only
					// the rest.
					if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						InputStream input = NetworkUtility
								.getResponseBody(httpResponse);
						if (input != null) {

							CdemoPlistParser parser = new CdemoPlistParser(
									input);
							responseSuccess = parser
									.getBooleanRootElement("success");
							if (responseSuccess) {
								AnswersDao.updatePhotoSentToTrue(photoPoint
										.getId());
							}
						} else {
							throw new IOException();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (PlistParsingException e) {
					e.printStackTrace();
				} finally {
					// Runs whether the upload succeeded or threw, releasing the bitmap's pixel
					// memory before the next photo is decoded.
					bitmap.recycle();
					bitmap = null;
				}
			}
			return responseSuccess;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int progressValue = values[0];
			progress.setProgress(progressValue);
		}

		/**
		 * If all photos were sent, the status becomes 4 and the acknowledgement step starts.
		 * Otherwise the status becomes 3 and a partial-submit toast is shown. Either way the
		 * actions are redrawn afterwards.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				int newStatus = 4;
				RecordDao.updateInspectionStatus(vehicle.getInspectionId(),
						newStatus);
				vehicle.setStatus(newStatus);
				new AckServerUploadDoneTask(passedActivity)
						.execute();
			} else {
				int newStatus = 3;
				RecordDao.updateInspectionStatus(vehicle.getInspectionId(),
						newStatus);
				vehicle.setStatus(newStatus);
				String partial_submit = getActivity().getString(
						R.string.photo_partial_submit);
				Toast t = Toast.makeText(passedActivity, partial_submit,
						Toast.LENGTH_LONG);
				t.show();
			}
			if (progress != null) {
				progress.dismiss();
			}
			ensureAction();
			detach();
		}

		/**
		 * Cancellation is treated like a partial upload. With status 3 the next visit offers photo
		 * submission again, and it picks up only unsent photos.
		 */
		@Override
		protected void onCancelled(Boolean result) {
			int newStatus = 3;
			RecordDao.updateInspectionStatus(vehicle.getInspectionId(),
					newStatus);
			vehicle.setStatus(newStatus);
			ensureAction();
			detach();
		}

		public void attach(Activity activity, List<PhotoPoint> photos) {
			this.activity = activity;
			this.photosList = photos;

		}

		public void detach() {
			progress.dismiss();
			this.progress = null;

		}
	}
}
