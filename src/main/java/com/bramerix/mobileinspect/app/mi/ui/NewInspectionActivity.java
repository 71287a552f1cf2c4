/*
 * Hosts NewInspectionFragment and routes the outcome of a VIN decode. Results arrive through a
 * DetachableResultReceiver, and onReceiveResult reads the bundle's message, error and status. From
 * these it shows a failover dialog, starts a single-style or multi-style screen, or toasts one of
 * two known errors. The failover path, from the dialog's OK or the invalid-VIN dialog's positive
 * button, stores the decode response in Mi.Current and opens MakeModelActivity for manual entry,
 * passing on clone and StuffToDo extras. VIN and stock number are cached in shared prefs under
 * fixed keys so the positive path can rebuild a response from them.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.model.Category;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.ui.dialog.InvalidVinDialogFragment;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.Util;
import com.bramerix.mobileinspector.R;

public class NewInspectionActivity extends BaseActivity implements
		InvalidVinDialogFragment.InvalidVinDialogListener,
		DetachableResultReceiver.Receiver {

	/**
	 * Built in onCreate with this activity as its receiver; the accessors let other code reach or
	 * replace it.
	 */
	private DetachableResultReceiver m_receiver;

	public void setM_receiver(DetachableResultReceiver m_receiver) {
		this.m_receiver = m_receiver;
	}

	public DetachableResultReceiver getM_receiver() {
		return m_receiver;
	}

	// app state

	protected Record cloned_rec;

	/**
	 * Used as the VIN when no VIN is cached.
	 */
	private static final String NA = "N/A";

	public static final String RECORD_CLONE = "RECORD_CLONE";

	public static final String CLONE_ID = "CLONE_ID";

	boolean cloned = false;
	boolean passedFromStuffToDo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_inspection);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		m_receiver = new DetachableResultReceiver(new Handler());
		m_receiver.setReceiver(this);

		// get intent extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Copies inspection type and category from the extras into Mi.Current's pre-workflow
			// data before the fragment is added. Missing int extras read as 0, and the keys must
			// match the sender's spelling exactly.
			if (extras.containsKey("passedFromStuffToDo")) {
				InspectionType inspectionType = new InspectionType();
				Category categoryType = new Category();
				String typeName = extras.getString("inpectionTypeName");
				int typeId = extras.getInt("inpectionTypeId");
				int catId = extras.getInt("catid");
				String catName = extras.getString("catName");
				inspectionType.setTypeId(typeId);
				inspectionType.setDescription(typeName);
				categoryType.setCat_id(catId);
				categoryType.setDescription(catName);
				Mi.Current.preWorkflowData().setCategory(categoryType);
				Mi.Current.preWorkflowData().setInspectionType(inspectionType);
			}

			cloned = extras.getBoolean("is_cloned");
			if (cloned) {
				// get cloned record
				cloned_rec = extras
						.getParcelable("cloned_record");

			}

		}

		FragmentManager fm = getSupportFragmentManager();

		// The fragment is added only on first creation; on re-creation the FragmentManager
		// restores it, so no duplicate is stacked.
		if (savedInstanceState == null) {
			fm.beginTransaction()
					.add(R.id.fragment_container, new NewInspectionFragment(),
							NewInspectionFragment.TAG).commit();

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard when a touch reaches the activity, and returns true to consume
		// the event.
		if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		return true;
	}

	/**
	 * Called after confirming the VIN is correct
	 */
	@Override
	public void onDialogPositiveClick(SherlockDialogFragment dialog) {
		// Retrieve cached VIN
		String vin = Util.getPrefs(this).getString(
				"NEW_INSPECTION_FRAGMENT.SAVED_LAST_VIN", "");
		// Putting null removes a key, so after the clear methods the VIN reads as "" and the stock
		// number reads as null.
		String stockNumber = Util.getPrefs(this).getString(
				"NEW_INSPECTION_FRAGMENT.SAVED_LAST_STOCKNUMBER", null);

		DecodeResponse decodedResponse = new DecodeResponse();

		// No VIN cached: the record goes on with N/A
		if (vin.length() == 0) {
			vin = NA;
		}

		decodedResponse.setVin(vin);
		decodedResponse.setStockNumber(stockNumber);

		decodedResponse.setInspectionType(Mi.Current.preWorkflowData()
				.getInspectionType());
		// The manual-entry screen is started before the dialog is dismissed.
		handleFailOver(decodedResponse);
		dialog.dismiss();
	}

	/**
	 * Cancel failover...
	 */
	@Override
	public void onDialogNegativeClick(SherlockDialogFragment dialog) {
		// Clearing both caches keeps a later positive confirmation from reusing stale values;
		// focus then returns to the VIN field.
		clearCachedVin();
		clearCachedStocknumber();
		EditText vin = (EditText) findViewById(R.id.vin);
		vin.requestFocus();
		dialog.dismiss();
	}

	/**
	 * Continue with manual make/model entry for the given decode response
	 */
	protected void handleFailOver(DecodeResponse decodedResponse) {
		// This activity's own launch extras, read to forward StuffToDo make, model and year.
		Bundle extras = getIntent().getExtras();

		Intent intent = new Intent(this, MakeModelActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("SAVED_LAST_DECODE_RESPONSE", decodedResponse);

		if (cloned) {
			bundle.putBoolean("is_cloned", true);
			// cloned_rec must be non-null whenever cloned is true.
			bundle.putInt("CLONE_ID", cloned_rec.getId());
		}
		if (extras != null)
			if (extras.containsKey("passedFromStuffToDo")) {
				String make = extras.getString("make");
				String model = extras.getString("model");
				String year = extras.getString("year");

				bundle.putString("make", make);
				bundle.putString("model", model);
				bundle.putString("year", year);
				// MakeModelFragment only checks containsKey("StuffToDoKey"), so this false value
				// still marks the StuffToDo flow there.
				bundle.putBoolean("StuffToDoKey", false);
			}
		intent.putExtras(bundle);
		// The response is stored in Mi.Current and also serialized into the bundle.
		Mi.Current.DecodeResponse(decodedResponse);
		startActivity(intent);
	}

	/**
	 * Store the VIN in shared prefs
	 */
	public void cacheVin(String vin) {
		SharedPreferences.Editor editor = Util.getPrefs(this).edit();
		editor.putString("NEW_INSPECTION_FRAGMENT.SAVED_LAST_VIN", vin);
		// commit writes synchronously, so the value is readable as soon as this returns.
		editor.commit();
		// Also updates the VIN on the current decode response in Mi.Current.
		Mi.Current.DecodeResponse().setVin(vin);
	}

	public void cacheStockNumber(String stockNumber) {
		SharedPreferences.Editor editor = Util.getPrefs(this).edit();
		editor.putString("NEW_INSPECTION_FRAGMENT.SAVED_LAST_STOCKNUMBER",
				stockNumber);
		editor.commit();
		Mi.Current.DecodeResponse().setStockNumber(stockNumber);
	}

	public void clearCachedVin() {
		SharedPreferences.Editor editor = Util.getPrefs(this).edit();
		editor.putString("NEW_INSPECTION_FRAGMENT.SAVED_LAST_VIN", null);
		editor.commit();
	}

	public void clearCachedStocknumber() {
		SharedPreferences.Editor editor = Util.getPrefs(this).edit();
		editor.putString("NEW_INSPECTION_FRAGMENT.SAVED_LAST_STOCKNUMBER", null);
		editor.commit();
	}

	@Override
	public void onReceiveResult(int result_code, Bundle result_data) {
		String message = result_data.getString("message");
		String error = result_data.getString("error");
		Boolean status = result_data.getBoolean("status");

		DecodeResponse receivedDecodedResponse = (DecodeResponse) result_data
				.getSerializable("TEMP_DECODED_RESPONSE");
		// This check is independent of the message chain below. With status false and message
		// "singleStyle", the dialog is shown and VehicleMajorOptionActivity is also started.
		if (error == null && (status == false)
				&& !(message.equalsIgnoreCase("failover"))) {
			receivedDecodedResponse.setVin(result_data
					.getString("NEW_INSPECTION_FRAGMENT.SAVED_LAST_VIN"));
			showFailoverDialog(receivedDecodedResponse);
		}
		// A "failover" message takes the VIN from the result bundle, then shows the dialog.
		if (("failover".equalsIgnoreCase(message))) {
			receivedDecodedResponse.setVin(result_data
					.getString("NEW_INSPECTION_FRAGMENT.SAVED_LAST_VIN"));
			showFailoverDialog(receivedDecodedResponse);
		} else if ("singleStyle".equalsIgnoreCase(message)) {
			Intent intent = new Intent(this, VehicleMajorOptionActivity.class);

			Bundle bundle = new Bundle();
			if (cloned) {
				bundle.putBoolean("is_cloned", true);
				bundle.putInt(CLONE_ID, cloned_rec.getId());
			}
			// This runs even when not cloned, in which case a null record is put.
			bundle.putParcelable(RECORD_CLONE, cloned_rec);
			intent.putExtras(bundle);

			Mi.Current.DecodeResponse(receivedDecodedResponse);
			startActivity(intent);

		} else if ("multStyle".equalsIgnoreCase(message)) {
			Intent intent = new Intent(this, ChromeStyleSelectViewActivity.class);
			Bundle bundle = new Bundle();

			if (cloned) {
				bundle.putBoolean("is_cloned", true);
				bundle.putParcelable(RECORD_CLONE, cloned_rec);
				bundle.putInt(CLONE_ID, cloned_rec.getId());
			}

			Mi.Current.DecodeResponse(receivedDecodedResponse);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (error != null) {
			if (error
					.equalsIgnoreCase("Error in decoding vehicle!")
					|| error.equalsIgnoreCase("Failed to connect to server. Please check your network connection")) {
				Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void setClonedRec(Record cloned_record) {
		this.cloned_rec = cloned_record;
	}

	private void showFailoverDialog(
			final DecodeResponse decodedResponse) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Compares the response's own message case-sensitively; for "failover" the dialog has no
		// body, and the cause is always used as the title.
		if (!decodedResponse.getMessage().equals("failover")) {
			builder.setMessage(decodedResponse.getMessage());
		}
		builder.setTitle(decodedResponse.getCause());

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// OK continues into manual entry. The dialog has no negative button, so
						// closing it any other way does nothing further.
						handleFailOver(decodedResponse);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

}
