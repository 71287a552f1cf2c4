/*
 * Hosts StudioFragmentDetails as the activity's content, enables Up navigation back to
 * StudioActivity, and reports activity start and stop to the analytics tracker.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspector.R;

public class StudioActivityDetails extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The tracker context is set before onStart reports the activity start through the same
        // tracker.
        SimpleTracker.getTracker().setContext(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(android.R.id.content);
        // After recreation the fragment manager already holds the restored fragment, so a second
        // one is added only when none exists.
        if (fragment == null) {
        	StudioFragmentDetails list = new StudioFragmentDetails();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
		
		// Applies the shared enter and leave animations to the transition into this screen.
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
		// Up returns to StudioActivity, clearing this screen from above it. The method returns
		// true for every item, so no menu item reaches the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent in = new Intent(this, StudioActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				break;
		}   
        return true;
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

}
