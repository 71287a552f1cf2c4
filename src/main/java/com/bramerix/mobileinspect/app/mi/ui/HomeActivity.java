/*
 * Entry screen of the app. When SSO is enabled, onCreate first requests the SSO header, then sets
 * the layout and adds HomeFragment once. On each resume, if the account still needs the user
 * agreement and the device has a connected network, UserAgreementActivity opens with the agreement
 * URL. The options menu offers a settings item that opens SettingsActivity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.AppUtil;
import com.bramerix.mobileinspector.R;

public class HomeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// get SSO enabled first
		if (MiConstant.isSsoEnabled()) {
			// Called before the layout and fragment are set up, and only when MiConstant reports
			// SSO as enabled.
			AppUtil.getSSOHeader(this);
		}

		setContentView(R.layout.activity_home);

		// Add content fragment
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it.
		if (null == savedInstanceState) {
			fm.beginTransaction().add(R.id.fragment_container, new HomeFragment(), HomeFragment.TAG).commit();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Start User Agreement if it has not been acknowledged.
		if (AccountUtil.getNeedUserAgreement(this)) {
			// Checked on every resume, so the agreement screen returns until getNeedUserAgreement
			// reports false.
			showUserAgreement();
		}
	}

	private void showUserAgreement() {
		// Verify connectivity.
		// If not connected to the internet, we'll skip the User Agreement
		// check.
		// It will be done next time.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_network = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active; both that and a network
		// that is not connected end the check for now.
		if (active_network == null || !active_network.isConnected()) {
			// Do not continue
			return;
		}

		// Start new activity
		String url = AccountUtil.getUserAgreementUrl(this);
		Intent intent = new Intent(this, UserAgreementActivity.class);
		Bundle bundle = new Bundle();
		// UserAgreementActivity receives the URL under the "USER_AGREEMENT_URL" key.
		bundle.putString("USER_AGREEMENT_URL", url);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.home, menu);
		// Returning true makes the inflated home menu display.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			// Start settings activity.
			startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
			break;

		default:
			// Items other than settings go to the base activity, whose result becomes the return
			// value.
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

}
