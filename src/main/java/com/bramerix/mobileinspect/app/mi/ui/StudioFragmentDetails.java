/*
 * Shows the details of one cache record taken from the hosting activity's intent, and lets the
 * user retrieve that inspection to the device or open its web report. Tapping retrieve shows a
 * spinner and registers progressReceiver for progress broadcasts. It then checks the local
 * database: if the user already has the record, an information dialog replaces the spinner,
 * otherwise InspectionService is started with the record and a Messenger for handler. The service
 * reports errors through handler and progress through broadcasts, and all three paths share
 * progDialogue.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.dao.RecordDao;
import com.bramerix.mobileinspect.app.mi.json.model.CacheRecord;
import com.bramerix.mobileinspect.app.mi.service.InspectionService;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspector.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StudioFragmentDetails extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<CacheRecord>> {

	/**
	 * Extras key for the selected CacheRecord parcelable, used both in the hosting activity's
	 * intent and in the intent that starts the service.
	 */
	public static final String CACHE_RECORD_SELECTED = "cache_record_selected";
	/**
	 * Action matched by the filter registered for progressReceiver when retrieve is tapped.
	 */
	public static final String ACTION_PROGRESS_INDICATOR_CHANGED = "RETRIEVAL_PROGRESS_INDICATOR_CHANGED";
	private static final String INSPECTION_ID = "inspection_id";
	public static final String PROGRSS_STATUS = "com.bramerix.android.mi.PROGRESS_STATUS";
	CacheRecord cache_rec;
	TextView textView_title;
	TextView textView_by;
	TextView textView_stock_no;
	TextView textView_loc;
	TextView textView_type;
	TextView textView_date_created;
	ImageView imageViewFrontPhoto;
	Button btn_retreive_to_device;
	Button btn_view_report;
	/**
	 * Null until the first retrieve tap or a status 0 broadcast; a tap always replaces it, and a
	 * status 0 broadcast replaces it if it is showing.
	 */
	ProgressDialog progDialogue;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads from the activity's intent rather than fragment arguments, so the activity must be
		// launched with a CacheRecord under CACHE_RECORD_SELECTED; fillData later dereferences
		// cache_rec without a check.
		Bundle bundle = getActivity().getIntent().getExtras();
		this.cache_rec = bundle.getParcelable(CACHE_RECORD_SELECTED);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_studio_detail, container, false);

		textView_title = (TextView) view.findViewById(R.id.textView_title);
		textView_by = (TextView) view.findViewById(R.id.textView_by);
		textView_stock_no = (TextView) view.findViewById(R.id.textView_stock_no);
		textView_loc = (TextView) view.findViewById(R.id.textView_loc);
		textView_type = (TextView) view.findViewById(R.id.textView_type);
		textView_date_created = (TextView) view
				.findViewById(R.id.textView_date_created);
		btn_retreive_to_device = (Button) view
				.findViewById(R.id.btn_retreive_to_device);
		btn_view_report = (Button) view.findViewById(R.id.btn_view_report);
		imageViewFrontPhoto = (ImageView) view.findViewById(R.id.imageViewFrontPhoto);

		// Must come after the view lookups above and after onCreate has set cache_rec, because
		// fillData writes into these views.
		fillData();
		// ========= button listeners
		btn_retreive_to_device.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner stays up until checkIfInspectionExistsForUser cancels it, handler
				// receives an error, or a status 0 broadcast replaces it with a horizontal bar.
				showProgressDialogue(0, 100);
				IntentFilter intentFilter = new IntentFilter(
						ACTION_PROGRESS_INDICATOR_CHANGED);

				// Registered on the application context, so it can fire after this fragment
				// detaches. progressReceiver does nothing while getActivity() is null, and
				// onDestroy unregisters it.
				getActivity().getApplicationContext().registerReceiver(
						progressReceiver, intentFilter);
				// Flips the selected state on each tap; nothing else in this class reads it.
				if (btn_retreive_to_device.isSelected()) {
					btn_retreive_to_device.setSelected(false);
				} else {
					btn_retreive_to_device.setSelected(true);
				}
				checkIfInspectionExistsForUser();
			}
		});

		btn_view_report.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				openReport(cache_rec.getInspectionId());
			}
		});
		return view;
	}

	/**
	 * Runs on the UI thread during the click. If the current user already holds this inspection,
	 * the spinner is cancelled and a message shown; otherwise the service is started only when
	 * isMyServiceRunning reports false, so a tap during a run starts nothing new.
	 */
	private void checkIfInspectionExistsForUser() {
		String username = Mi.Current.Username();
		boolean recordExists = RecordDao.checkIfRecordExistforUser(cache_rec.getInspectionId(), username);
		if (recordExists) {
			progDialogue.cancel();
			showErrorDialogue(getString(R.string.records_already_exists));
		} else {
			if (!isMyServiceRunning()) {
				Intent retrieve_to_device_intent = new Intent(getActivity(),
						InspectionService.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable(CACHE_RECORD_SELECTED, cache_rec);
				// The Messenger lets the service post messages back to handler on this fragment's
				// thread, which is how ERROR_SENT reaches the user.
				retrieve_to_device_intent.putExtra("error_messenger",
						new Messenger(handler));
				retrieve_to_device_intent.putExtras(bundle);
				getActivity().startService(retrieve_to_device_intent);
			} 
		}
	}

	/**
	 * Checks if the InspectionService already running or not
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the loop returns true at the first
		// whose class name equals the literal.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.bramerix.android.app.mi.service.InspectionService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void fillData() {

		String created_by_lbl = getActivity().getResources().getString(
				R.string.lbl_by);
		String lbl_Stock_No = getActivity().getResources().getString(
				R.string.lbl_Stock_No);
		String lbl_Loc = getActivity().getResources().getString(R.string.lbl_Loc);
		String lbl_type = getActivity().getResources().getString(R.string.lbl_type);
		String lbl_date = getActivity().getResources().getString(R.string.lbl_date);

		// The create date is epoch milliseconds stored as a string; a non-numeric value makes
		// Long.valueOf throw NumberFormatException. The pattern gives a 12-hour time with an AM/PM
		// marker in the default time zone.
		Date createDate = new Date(Long.valueOf(cache_rec.getCreateDate()));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd h:mm a");
		String cDate = df.format(createDate);
		textView_date_created.setText(lbl_date + " " + cDate);
		textView_title.setText(cache_rec.getTitle());
		textView_by.setText(created_by_lbl + " " + cache_rec.getCreateBy());
		textView_stock_no.setText(lbl_Stock_No + " "
				+ cache_rec.getStockNumber());
		textView_loc.setText(lbl_Loc + " " + cache_rec.getDealerName());
		textView_type.setText(lbl_type + " " + cache_rec.getInspectionType());
		
		// When there is a photo name but the small file can't be loaded, the image view keeps its
		// layout default; only a missing name shows the app logo.
		if (cache_rec.getFrontPhotoName() != null) {
			Bitmap recordPhoto = retrievePhoto(cache_rec.getFrontPhotoName(), cache_rec.getInspectionId());
			if (recordPhoto != null) {
				imageViewFrontPhoto.setImageBitmap(recordPhoto);
			}
		} else {
			imageViewFrontPhoto.setImageDrawable(getResources().getDrawable(R.drawable.app_logo));
		}
	}

	/**
	 * Turns the photo URL into its stored file name, adds the "sm_" prefix for the small copy, and
	 * resolves that file within the inspection's storage.
	 */
	private Bitmap retrievePhoto(String photoURL, String inspectionID) {
		String photoName = CdemoUtility
				.retrieveConcatinatedPhotoNameFromURL(photoURL);

		File photoFile = CdemoUtility.retrievePhotoFile("sm_" + photoName,
				inspectionID, getActivity(), 2);// PICTURE SIZE SMALL
		return CdemoUtility.retrieveBitmap(photoFile);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Up navigation starts StudioActivity as a new activity; every path returns false, so the
		// event is not marked as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent in = new Intent(getActivity(), StudioActivity.class);
			startActivity(in);
			break;
		default:
			return false;
		}

		return false;
	}

	/**
	 * These loader callbacks satisfy the interface; this class never calls initLoader, so it does
	 * not trigger them itself.
	 */
	@Override
	public Loader<List<CacheRecord>> onCreateLoader(int arg0, Bundle arg1) {

		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<CacheRecord>> arg0,
			List<CacheRecord> arg1) {

	}

	@Override
	public void onLoaderReset(Loader<List<CacheRecord>> arg0) {

	}

	/**
	 * Modal information dialog that can't be dismissed by back or an outside touch; the OK button
	 * only closes it.
	 */
	private void showErrorDialogue(String error_message) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder.setTitle("Information");

		alertDialogBuilder
				.setMessage(error_message)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/*
	 * Handles error messages sent back by the InspectionService
	 */
	private Handler handler = new Handler() {
		// For ERROR_SENT, cancels the dialog and shows the text the service put under
		// "error_message" in the message data.
		public void handleMessage(Message msg) {
			int input = msg.what;
			switch (input) {
			case InspectionService.ERROR_SENT:
				// The retrieve tap sets progDialogue before the service is started, so it is
				// non-null by the time the service can report.
				progDialogue.cancel();
				String errorString = msg.getData().getString("error_message");
				showErrorDialogue(errorString);
				break;
			case InspectionService.PROGRESS_FINISHED:
				if (progDialogue.isShowing()) {
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds a fresh spinner each call; a spinner does not display the progress and max values set
	 * here.
	 */
	private void showProgressDialogue(int count, int position) {
		progDialogue = new ProgressDialog(getActivity());
		progDialogue.setTitle(getString(R.string.retrieving_data));
		progDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progDialogue.setProgress(position);
		progDialogue.setMax(count);
		progDialogue.setCancelable(true);
		progDialogue.show();
	}

	public BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// getInt returns 0 for a missing key, so a broadcast without "status" is handled like
			// a start.
			int status = bundle.getInt("status");// action
			int count = bundle.getInt("count");
			int position = bundle.getInt("current_position");
			Context actContext = getActivity();
			if (actContext != null) {
				if (status == 0) {

					if (progDialogue == null) {
						progDialogue = new ProgressDialog(actContext);
					}

					// A dialog already on screen, such as the tap's spinner, is cancelled and a
					// new one is built, so the horizontal style is set before the dialog is shown.
					if (progDialogue.isShowing()) {
						progDialogue.cancel();
						progDialogue = null;
						progDialogue = new ProgressDialog(actContext);
					}

					progDialogue.setTitle(getString(R.string.retrieving_data));
					progDialogue
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// Example: count 20 and position 5 show the bar at 5 of 20.
					progDialogue.setProgress(position);
					progDialogue.setMax(count);
					progDialogue.show();

				} else if (status == 1) {
					// Assumes progDialogue was set by the tap or an earlier status 0 broadcast.
					progDialogue.setProgress(position);
				} else if (status == 2) {
					// hide keeps the dialog object, so a later status 1 broadcast would still
					// update it.
					progDialogue.hide();
					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.data_retrieved),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregisters from the application context, the same context the retrieve tap
			// registered on.
			getActivity().getApplicationContext().unregisterReceiver(progressReceiver);
		} catch (IllegalArgumentException notRegistered) {
			// retrieve was never tapped
		}
	}

	/**
	 * Builds the report URL for the inspection and passes it to WebActivity under the "REPORT_URL"
	 * extra.
	 */
	private void openReport(String inspectionId) {

		String reportUrl = CdemoUtility.getReportURLString(inspectionId,
				getActivity());
		Intent intent = new Intent(getActivity(), WebActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("REPORT_URL", reportUrl);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
