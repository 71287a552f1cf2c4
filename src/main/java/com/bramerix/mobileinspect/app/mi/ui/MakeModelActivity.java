/*
 * Collects a vehicle's year, make, model and series, asks MakeModelService to decode them, and
 * moves on to VehicleMajorOptionActivity when the reply succeeds. The continue menu item checks
 * the fields and starts the service, passing along a DetachableResultReceiver. The reply arrives
 * in onReceiveResult, which stores the decoded response in Mi.Current before it opens the next
 * screen. Clone-mode extras received here are handed on unchanged to that screen.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.service.MakeModelService;
import com.bramerix.mobileinspect.app.mi.util.CdemoUtility;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;
import com.bramerix.mobileinspector.R;

public class MakeModelActivity extends BaseActivity implements
		DetachableResultReceiver.Receiver {

	public static final String TAG = LogUtil.makeLogTag(MakeModelActivity.class);
	public static final String MAKE_MODEL_YEAR = "MAKE_MODEL_YEAR";
	public static final String MAKE_MODEL_MAKE = "MAKE_MODEL_MAKE";
	public static final String MAKE_MODEL_MODEL = "MAKE_MODEL_MODEL";
	public static final String MAKE_MODEL_SERIES = "MAKE_MODEL_SERIES";
	private static final String MISSING_INFO = "Missing Vehicle Information!";
	private static final String INVALID_YEAR = "Please input a valid year!";
	private DetachableResultReceiver m_receiver;
	boolean cloned = false;
	/**
	 * Stays -1 unless the starting intent marks this as a clone.
	 */
	int cloned_record_id = -1;

	public void setM_receiver(DetachableResultReceiver m_receiver) {
		this.m_receiver = m_receiver;
	}

	public DetachableResultReceiver getM_receiver() {
		return m_receiver;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_model);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cloned = extras.getBoolean("is_cloned"); // TODO Make Key Constants
			if (cloned) {
				cloned_record_id = extras.getInt("CLONE_ID");
			}
		}
		
		// Built with a Handler for the thread running onCreate and pointed at this activity, which
		// handles replies in onReceiveResult.
		m_receiver = new DetachableResultReceiver(new Handler());
		m_receiver.setReceiver(this);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			fm.beginTransaction()
					.add(R.id.fragment_container, new MakeModelFragment(),
							MakeModelFragment.TAG).commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.make_model, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_continue: {
			// The fields are looked up on the activity, so the fragment's view must be attached
			// when the item is picked.
			String year = ((EditText) findViewById(R.id.editYear)).getText()
					.toString();
			String make = ((EditText) findViewById(R.id.editMake)).getText()
					.toString();
			String model = ((EditText) findViewById(R.id.editModel)).getText()
					.toString();
			String series = ((EditText) findViewById(R.id.editSeries))
					.getText().toString();

			// check Year Make Model
			if (year.length() == 0 || make.length() == 0 || model.length() == 0) {
				Toast.makeText(this, MISSING_INFO, Toast.LENGTH_LONG).show();
				return true;
			}
			// Series may be empty. The emptiness test counts spaces as content, and the year is
			// trimmed only for this check; the service gets the text as typed.
			if (!CdemoUtility.validVehicleYear(year.trim())) {
				Toast.makeText(this, INVALID_YEAR, Toast.LENGTH_LONG).show();
				return true;
			}
			Intent serviceIntent = new Intent(MakeModelActivity.this,
					MakeModelService.class);
			serviceIntent.putExtra(MAKE_MODEL_YEAR, year);
			serviceIntent.putExtra(MAKE_MODEL_MAKE, make);
			serviceIntent.putExtra(MAKE_MODEL_MODEL, model);
			serviceIntent.putExtra(MAKE_MODEL_SERIES, series);
			serviceIntent.putExtra(
					"com.bramerix.android.mi.extra.STATUS_RECEIVER",
					getM_receiver());
			// Nothing tracks requests already sent, so each tap starts the service again with the
			// current field values.
			startService(serviceIntent);

			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// resultCode is not read. A missing status reads as false, so success needs status true
		// and no error; any other reply shows the error text in a toast.
		String msg = resultData.getString("message");
		String error = resultData.getString("error");
		Boolean success = resultData.getBoolean("status");
		if (success == true && error == null) {

			DecodeResponse decodedResponse = (DecodeResponse) resultData
					.getSerializable("DECODED_RESPONSE");
			Mi.Current.DecodeResponse(decodedResponse);

			Intent nextActivity = new Intent(MakeModelActivity.this,
					VehicleMajorOptionActivity.class);
			Bundle bundle = new Bundle();
			// The clone extras go out under the same keys they arrived under in onCreate.
			if (cloned) {
				bundle.putBoolean("is_cloned", true);
				bundle.putInt("CLONE_ID", cloned_record_id);
			}
			nextActivity.putExtras(bundle);

			startActivity(nextActivity);
		} else {
			Toast.makeText(MakeModelActivity.this, error, Toast.LENGTH_LONG)
					.show();
		}
	}

}
