/*
 * Hosts StagesFragment for one inspection and keeps that inspection's id. The id comes from the
 * launch intent's extras, or otherwise from this activity's private preferences. onStop writes it
 * back to those preferences. Back is handled by the submitted flag in the extras.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.app.mi.util.LogUtil;

public class StagesActivity extends BaseActivity {

	private static final String TAG = LogUtil.makeLogTag(StagesActivity.class);
	public static final String STAGE_INSPECTION_ID= "STAGE_INSPECTION_ID";
	public static final String INSPECTION_SUBMITTED= "inspection_submitted";

	private String inspectionId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		getIntent();

		Bundle extras = getIntent().getExtras();
		if (extras != null){
			// The extra is read under "saved_info_last_inspection_id", while the preference
			// fallback uses the key STAGE_INSPECTION_ID.
			inspectionId = extras.getString("saved_info_last_inspection_id");
		}else{
			// getPreferences uses a file private to this activity class, so the stored id is
			// shared only by StagesActivity instances.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				inspectionId = prefs.getString(STAGE_INSPECTION_ID, "");
			}
		}



		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(android.R.id.content) == null) {
			StagesFragment stages_fragment = new StagesFragment();
			fm.beginTransaction().add(android.R.id.content, stages_fragment).commit();

		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}
	/**
	 * With no extras Back does nothing. A submitted inspection opens RecordDetailsActivity without
	 * finishing this one, and only an unsubmitted one goes back normally.
	 */
	@Override
	public void onBackPressed() {
		Intent i = getIntent();
		if(i.getExtras()!=null){
			boolean isSubmitted = i.getExtras().getBoolean(INSPECTION_SUBMITTED, false);
			if(! isSubmitted){
				super.onBackPressed();
			}else{
				Intent recordDetailsIntent = new Intent( this, RecordDetailsActivity.class );
				startActivity(recordDetailsIntent);
			}
		}

	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){

		// The id is stored under STAGE_INSPECTION_ID, but onCreate reads only extras and
		// preferences, not this bundle.
		savedInstanceState.putString(STAGE_INSPECTION_ID, this.inspectionId);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Storing the id on stop lets a later launch without extras pick up the same inspection.
		editor.putString(STAGE_INSPECTION_ID, this.inspectionId);
		editor.commit();

	}

}
