/*
 * Settings screen whose preference XML depends on the signed-in user name, with a refresh button
 * added in a custom layout. A tap starts RefreshDataService with a result receiver and shows a
 * progress dialog that cannot be cancelled. Any result from the service closes that dialog, and
 * onDestroy detaches the receiver and closes the dialog.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.bramerix.mobileinspect.app.mi.service.RefreshDataService;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.DetachableResultReceiver;
import com.bramerix.mobileinspector.R;

public class SettingsActivity extends BasePreferenceActivity
		implements DetachableResultReceiver.Receiver {
	Button refreshBtn;
	private DetachableResultReceiver m_receiver;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user_name = AccountUtil.getUserName(this);
		// User names containing "999" get account_preferences, and all others get
		// account_preferences_logged_in.
		if(! user_name.contains("999")){
			addPreferencesFromResource(R.xml.account_preferences_logged_in);
		}else{
			addPreferencesFromResource(R.xml.account_preferences);
		}

		// PreferenceActivity shows its preferences in a ListView with id android.R.id.list, so
		// this replacement layout has to provide one.
		View newRoot = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preferences_layout_parent_layout, null, false);

		setContentView(newRoot);



		refreshBtn = (Button) newRoot.findViewById(R.id.refreshBtn);


		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Refresh inspections
				m_receiver = new DetachableResultReceiver(new Handler());
				m_receiver.setReceiver(SettingsActivity.this);
				//Start the refresh through a service
				Intent refresh_data_service = new Intent(SettingsActivity.this, RefreshDataService.class);
				refresh_data_service.putExtra("SSO.STATUS_RECEIVER", m_receiver);
				startService(refresh_data_service);

				showProgressDialog(SettingsActivity.this);
			}

		});

	}

	private void showProgressDialog(Context context) {
		pd = new ProgressDialog(context);
		pd.setTitle(getResources().getString(R.string.loading_data));
		pd.setMessage(getResources().getString(R.string.loading_message));
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		// Back cannot close this dialog, so only its OK button or a result from the service
		// removes it.
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A refresh still running reports to no one, and its dialog goes with this window.
		if (m_receiver != null) m_receiver.setReceiver(null);
		if (pd != null) pd.dismiss();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Every result code closes the dialog, whether the refresh succeeded or failed.
		pd.dismiss();

	}
}
