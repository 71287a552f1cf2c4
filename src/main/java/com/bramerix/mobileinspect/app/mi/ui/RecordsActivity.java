/*
 * Places RecordsFragment in the window's content frame and shows the Up arrow.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Hosts RecordsFragment, the signed-in user's records.
 */
public class RecordsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity gets its fragment back from the fragment manager, so one is added
		// only when the content view holds none.
		if (fm.findFragmentById(android.R.id.content) == null) {
			// The fragment is created with no arguments and finds its data itself.
			fm.beginTransaction().add(android.R.id.content, new RecordsFragment()).commit();
		}
	}
}
