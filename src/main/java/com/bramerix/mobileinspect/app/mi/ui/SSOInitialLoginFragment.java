/*
 * Builds the sign-in choice screen from fragment_sso_login and routes each button to a screen. The
 * main login button opens SSOActivity for web sign-in. Both role buttons open AccountActivity, and
 * the auction-personnel button is hidden when MiConstant.isSCIVersion() is true.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bramerix.mobileinspect.app.mi.MiConstant;
import com.bramerix.mobileinspector.R;

public class SSOInitialLoginFragment extends Fragment {
	Button btn_dealer_trade_network_login;
	Button btn_auction_personnel_login;
	Button btn_login;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sso_login, container, false);
		btn_dealer_trade_network_login = (Button) view.findViewById(R.id.btn_dealer_trade_network_login);
		btn_auction_personnel_login = (Button) view.findViewById(R.id.btn_auction_personnel_login);

		if(MiConstant.isSCIVersion()){
			// INVISIBLE hides the button but keeps its space in the layout, so the other buttons
			// stay where they are.
			btn_auction_personnel_login.setVisibility(View.INVISIBLE);
		}

		btn_login = (Button) view.findViewById(R.id.btn_login);
		// Opens SSOActivity without finishing the host, so Back from it returns to this screen.
		btn_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Start the login activity
				Intent intent = new Intent(getActivity(), SSOActivity.class);
				startActivity(intent);

			}

		});
		// This must run after both role buttons have been looked up, since it dereferences both
		// fields.
		setListenter();
		return view;
	}
	/**
	 * Both intents are identical and carry no extras, so AccountActivity cannot tell which button
	 * opened it.
	 */
	private void setListenter(){

		btn_dealer_trade_network_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AccountActivity.class);
				startActivity(intent);
			}
		});




		btn_auction_personnel_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AccountActivity.class);
				startActivity(intent);
			}
		});

	}
}
