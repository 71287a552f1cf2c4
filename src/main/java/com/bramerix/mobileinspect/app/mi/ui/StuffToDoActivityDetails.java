package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspector.R;

/**
 * An activity representing a single Stuff detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than
 * a {@link StuffToDoFragmentDetails}.
 */
public class StuffToDoActivityDetails extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tracker gets this activity as its context before the fragment is added.
		SimpleTracker.getTracker().setContext(this);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		FragmentManager fm = getSupportFragmentManager();
		// Adds the details fragment only when recreation has not already restored one.
		if (fm.findFragmentById(android.R.id.content) == null) {
			StuffToDoFragmentDetails list = new StuffToDoFragmentDetails();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
		
		// Uses the custom enter and leave animations for the transition into this screen.
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
		
	}
}
