/*
 * Gives every preference screen the same action bar and tracking behaviour. onCreate hands the
 * tracker this context and shows the Up arrow, and onStart and onStop report when the screen is
 * visible. Up is handled here, so subclasses need not handle it.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.bramerix.mobileinspect.analytic.tracking.SimpleTracker;
import com.bramerix.mobileinspect.app.mi.compat.actionbar.ActionBarPreferenceActivity;

/**
 * Base for preference screens. Like BaseActivity it reports start and stop to the tracker, and
 * Home/Up goes to the parent declared in the manifest.
 */
public class BasePreferenceActivity extends ActionBarPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SimpleTracker.getTracker().setContext(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
		if (item.getItemId() == android.R.id.home) {
			// navigateUpFromSameTask needs a parent activity declared in the manifest for the
			// subclass; without one it throws.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
