/*
 * Common parent for signed-in screens: sets the tracker context, sends users who aren't
 * authenticated into AccountUtil's authentication flow with the current intent and finishes,
 * reports start and stop to SimpleTracker, and maps the Home button to up navigation.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspect.app.mi.compat.actionbar.ActionBarFragmentActivity;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspect.app.mi.util.LogUtil;

public class BaseActivity extends ActionBarFragmentActivity {
    private static final String TAG = LogUtil.makeLogTag(BaseActivity.class);
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleTracker.getTracker().setContext(this);
        // finish does not end onCreate, so the action bar line below and the subclass's own
        // onCreate still run for a user who isn't signed in.
        if(!AccountUtil.isAuthenticated(this)) {
            AccountUtil.startAuthenticationFlow(this, getIntent());
            finish();
        }
        getSupportActionBar().setHomeButtonEnabled(true);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	SimpleTracker.getTracker().trackActivityStart(this);
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    	SimpleTracker.getTracker().trackActivityStop(this);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        // In HomeActivity the Home button is left unhandled here and false is returned.
	        if (this instanceof HomeActivity) {
	            return false;
	        }
	        NavUtils.navigateUpFromSameTask(this);
	        return true;

	    default:
	        return super.onOptionsItemSelected(item);
		}
	}
}
