/*
 * Shows the signed-in user's name, dealer and username and offers sign-out. onCreateView binds the
 * three text views and the button. onActivityCreated then reads the stored username from the
 * default shared preferences and fills the views from the first matching AppUser row. Sign-out
 * clears the account through AccountUtil, finishes the host activity and opens AccountActivity.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.AppUser;
import com.bramerix.mobileinspect.app.mi.util.AccountUtil;
import com.bramerix.mobileinspector.R;

public class MiAccountFragment extends BaseFragment {

	TextView name;
	TextView store;
	TextView dealer_userName;
	Button btn;

	/**
	 * Key under which the username is read from the default shared preferences.
	 */
	private static final String PREF_USER_NAME = "username";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.account_info, container, false);

		name = (TextView) view.findViewById(R.id.name);
		store = (TextView) view.findViewById(R.id.dealerName);
		dealer_userName = (TextView) view.findViewById(R.id.userName);
		btn = (Button) view.findViewById(R.id.sign_out);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sign-out happens before the activity closes. finish() only schedules the
				// close, so startActivity below still runs from this activity.
				AccountUtil.signOut(getActivity());
				getActivity().finish();
				Intent intent = new Intent(getActivity(), AccountActivity.class);
				startActivity(intent);
			}
		});

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here, after onCreateView, so the text views are already bound.
		insertData();
	}

	private void insertData() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String userName = prefs.getString(PREF_USER_NAME, "");
		if (userName != null) {
			// Takes the first AppUser whose username column matches; get(0) requires at least one
			// such row.
			AppUser appuser = Database.findBy(AppUser.class,
					"username", userName).get(0);
			// Runs when either name is set; the last name is appended after a single space.
			if (appuser.firstname != null || appuser.lastname != null) {
				name.setText(appuser.firstname);
				name.append(" " + appuser.lastname);
			}
			// Fields that are null keep whatever text the layout gives the view.
			if (appuser.dealer_name != null) {
				store.setText(appuser.dealer_name);
			}
			if (appuser.username != null) {
				dealer_userName.setText(appuser.username);
			}
		}
	}

}
