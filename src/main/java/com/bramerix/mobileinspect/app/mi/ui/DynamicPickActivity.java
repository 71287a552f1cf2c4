/*
 * A plain host that runs the base activity's setup, turns the Up arrow off unlike the other hosts,
 * and places DynamicPickFragment in the window's content frame.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Hosts DynamicPickFragment, a pick list whose choice the fragment returns to the caller as this
 * activity's result.
 */
public class DynamicPickActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity gets its fragment back from the fragment manager, so one is added
		// only when the content view holds none.
		if (fm.findFragmentById(android.R.id.content) == null) {
			// commit() is asynchronous, so the fragment exists once the transaction runs, not
			// right after this call.
			fm.beginTransaction().add(android.R.id.content, new DynamicPickFragment()).commit();
		}
	}
}
