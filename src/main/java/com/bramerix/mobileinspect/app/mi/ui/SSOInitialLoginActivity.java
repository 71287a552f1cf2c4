/*
 * Shows the sign-in choice screen. It replaces the action bar title and icon with a custom header
 * view, sets MiConstant.SSO_ENABLED, and places SSOInitialLoginFragment in the content area.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspect.app.mi.compat.actionbar.ActionBarFragmentActivity;
import com.bramerix.mobileinspector.R;

public class SSOInitialLoginActivity extends ActionBarFragmentActivity {
	public static final String ACTION_NEW_CACHE_RECORD = "com.bramerix.android.mi.ACTION_NEW_CACHE_RECORD";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		getSupportActionBar().setHomeButtonEnabled(true);

		// get the custom view from the XML file
		LayoutInflater inflater = LayoutInflater.from(this);
		final View customNav = inflater.inflate(R.layout.manheim_header_layout, null);

		// add it to the ActionBar
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(customNav);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setIcon(android.R.color.transparent);

		// This global flag is set again on every creation, including recreation after rotation.
		MiConstant.SSO_ENABLED = true;



		// After recreation the FragmentManager restores the earlier fragment, so this check keeps
		// a second copy from being stacked on top.
		if (fm.findFragmentById(android.R.id.content) == null) {
			SSOInitialLoginFragment login_fragment = new SSOInitialLoginFragment();
			fm.beginTransaction().add(android.R.id.content, login_fragment).commit();
		}

		// Overrides the transition animation used for the opening of this activity.
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
	}
}
