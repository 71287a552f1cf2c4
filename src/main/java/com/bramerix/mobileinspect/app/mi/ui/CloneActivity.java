package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspector.R;

// activity launcher for the clone view
public class CloneActivity extends BaseActivity 
{
	// intent action for new cached records
	public static final String ACTION_NEW_CACHE_RECORD = "com.bramerix.android.mi.ACTION_NEW_CACHE_RECORD";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// The tracker gets this activity as its context before onStart reports the start.
		SimpleTracker.getTracker().setContext(this);		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
			
		FragmentManager fm = getSupportFragmentManager();
		
		// Create the list fragment and add it as our sole content.
		if (fm.findFragmentById(android.R.id.content) == null)
		{
			CloneFragment list = new CloneFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	
		// Called after the fragment is added, so the enter and leave animations apply to this
		// activity's opening transition.
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);	
	
	}
	
	@Override
	  protected void onStart() {
	    super.onStart();
	    // track the start of this activity
	    SimpleTracker.getTracker().trackActivityStart(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    // track the stop of this activity
	    SimpleTracker.getTracker().trackActivityStop(this);
	  }
	
}
